/*
 * Picks the caption for the customer list's toggle button: while inactive customers are shown, it
 * offers a way back to active ones.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun RowScope.InactiveCustomersLabel(
    showInactive: State<Boolean>,
) {
    val showInactiveValue = showInactive.value
    Text(if (showInactiveValue) "Show active customers" else "Inactive customers")
}
