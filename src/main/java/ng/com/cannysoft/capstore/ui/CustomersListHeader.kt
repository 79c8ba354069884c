/*
 * Builds the top of the customer list: a title row with the theme toggle, a customer count, the
 * search field, the inactive toggle and an optional message. Current values come in as states for
 * display, but edits go straight to the model's query and showInactive, so the list reacts through
 * the model and not through callbacks.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.CustomersListHeader(
    model: CustomersViewModel,
    showInactive: State<Boolean>,
    customerCount: State<Int>,
    query: State<String>,
    message: State<String?>,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("Customers", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            ThemeToggle()
        }
        // Only a count of exactly one is singular, so zero reads "0 customers".
        Text(if (customerCount.value == 1) "1 customer" else "${customerCount.value} customers", color = Muted, style = MaterialTheme.typography.bodyMedium)
    }
    SearchField(query.value, { model.query.value = it }, "Search name, phone, or nickname", Modifier.fillMaxWidth().padding(top = 8.dp))
    // The flip starts from the value this header shows, so the button does what its caption
    // offers.
    TextButton(onClick = { model.showInactive.value = !showInactive.value }) { InactiveCustomersLabel(showInactive) }
    // A null message adds nothing to the header.
    message.value?.let { Text(it, color = Danger, modifier = Modifier.padding(top = 8.dp)) }
}
