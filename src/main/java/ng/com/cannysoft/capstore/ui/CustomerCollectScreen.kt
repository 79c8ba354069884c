/*
 * The chooser for one customer: their name under the given title and subtitle, then each order
 * that still holds caps, oldest first. A tap hands the order id to onOrder.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Shows the loaded customer's name between the given title and subtitle, then one OrderCard per
 * order from the view model. A card tap passes straight through to onOrder.
 */
@Composable
fun CustomerCollectScreen(customerId: String, onBack: () -> Unit, onOrder: (String) -> Unit, title: String, subtitle: String) {
    val model: CustomerCollectViewModel = viewModel()
    // Keyed on customerId, so the watch restarts only when a different customer is shown, not on
    // every recomposition.
    LaunchedEffect(customerId) { model.watch(customerId) }
    // Until the first value arrives, customer is null and the name line shows an empty string
    // rather than a placeholder.
    val customer by model.customer.collectAsState(initial = null)
    val orders by model.orders.collectAsState(initial = emptyList())
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column {
                PageTitle(title, onBack)
                Text(customer?.name.orEmpty(), Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium)
                Text(subtitle, color = Muted)
            }
        }
        // Rows are keyed by order id, so each card keeps its identity when the list grows, shrinks
        // or reorders. OrderCard receives onOrder itself and calls it with the order's id.
        items(orders, key = { it.id }) { order -> OrderCard(order, onOrder) }
    }
}
