/*
 * Shows a customer's name, then a muted, dot-separated suffix built from its non-blank note and
 * phone.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ng.com.cannysoft.capstore.data.CustomerEntity

private class CustomerTextContent(private val customer: CustomerEntity) {
    @Composable
    fun RowScope.Content() {
        Text(text = customer.name)
        // Blank parts are dropped, so a blank note with phone "555" gives " · 555", and two blanks
        // show nothing.
        val extra = listOf(customer.note, customer.phone)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        if (extra.isNotBlank()) {
            Text(text = " · $extra", color = Muted)
        }
    }
}

/** A customer shown as a suggestion or search hit, through [CustomerTextContent]. */
@Composable
internal fun RowScope.SuggestionLabel(customer: CustomerEntity) {
    with(CustomerTextContent(customer)) { Content() }
}
