/*
 * The customer-first collect screen: the customers holding the shop's oldest caps, or, while the
 * search field has text, the customers matching it. Each row shows the caps here and the records
 * held; a tap opens the customer's one order, or the chooser when several records are held.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ng.com.cannysoft.capstore.data.InShopCustomer

@Composable
fun CollectScreen(onBack: () -> Unit, onOrder: (String) -> Unit, onChoose: (String) -> Unit) {
    val model: CollectViewModel = viewModel()
    val query by model.query.collectAsState()
    val waiting by model.waiting.collectAsState(initial = emptyList())
    val hits by model.hits.collectAsState(initial = emptyList())
    LazyColumn(
        Modifier.fillMaxSize().clearFocusOnTap(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column {
                PageTitle("Collect caps", onBack)
                SearchField(query, { model.query.value = it }, "Search name or nickname", Modifier.fillMaxWidth().padding(top = 8.dp))
            }
        }
        items(if (query.isBlank()) waiting else hits, key = { it.customer.id }) { hit ->
            InShopCustomerCard(InShopCustomer(hit.customer, hit.caps, hit.records)) {
                // A customer holding nothing has a blank order id and opens nothing.
                if (hit.records > 1) onChoose(hit.customer.id)
                else if (hit.orderId.isNotBlank()) onOrder(hit.orderId)
            }
        }
    }
}
