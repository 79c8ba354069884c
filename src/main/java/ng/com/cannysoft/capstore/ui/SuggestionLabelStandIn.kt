/*
 * Stand-in, written by ui7 only so the receive form compiles before ui6's SuggestionLabel (beside
 * CustomerTextContent) is merged. Keep ui6's version and delete this file when both are on main.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ng.com.cannysoft.capstore.data.CustomerEntity

/** A customer offered as a name suggestion: the name, then the phone. */
@Composable
internal fun RowScope.SuggestionLabel(customer: CustomerEntity) {
    Text(customer.name)
    if (customer.phone.isNotBlank()) Text(" · ${customer.phone}", color = muted)
}
