/*
 * The dashboard: the two stat cards, the receive / collect buttons, a customer search whose hits
 * open the customer, and a preview of the customers whose caps are in the shop. Every figure and
 * list comes from DashboardViewModel; taps are handed up as navigation callbacks.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ng.com.cannysoft.capstore.data.CustomerEntity

@Composable
internal fun DashboardScreen(
    onOrderClick: (String) -> Unit,
    onCustomerClick: (String) -> Unit,
    onReceive: () -> Unit,
    onCollect: () -> Unit,
    onInShop: () -> Unit,
    onCollected: () -> Unit,
    onShop: (String) -> Unit,
) {
    val model: DashboardViewModel = viewModel()
    val readOnly = LocalReadOnly.current
    val capsInShop = model.capsInShop.collectAsState(0)
    val collectedThisWeek = model.collectedThisWeek.collectAsState(0)
    val query = model.query.collectAsState()
    val hits = model.hits.collectAsState(emptyList())
    val preview = model.preview.collectAsState(emptyList())
    LazyColumn(
        modifier = Modifier.fillMaxSize().clearFocusOnTap(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Dashboard", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
                ThemeToggle()
            }
        }
        item { with(StatCardsRow(onInShop, onCollected, capsInShop, collectedThisWeek)) { invoke() } }
        item { with(ActionButtonsRow(readOnly, onReceive, onCollect)) { invoke() } }
        item(content = DashboardSearchItem(model, query))
        // Customer hits show only while there is search text; a hit opens the customer.
        if (query.value.isNotBlank()) {
            item { with(CustomerCountText(hits)) { invoke() } }
            val hit = CustomerSearchItem(model, onCustomerClick, hits)
            items(hits.value.size) { index -> with(hit) { invoke(index) } }
        }
        // A preview row opens the customer's one order, or the list of their records when there
        // are several.
        if (preview.value.isNotEmpty()) {
            item { Text("Caps in the shop", style = MaterialTheme.typography.titleMedium) }
            items(preview.value.size) { index ->
                val row = preview.value[index]
                InShopCustomerCard(row) { model.open(row, onOrderClick, onShop) }
            }
        }
        item(content = DashboardViewItem(onInShop))
    }
}

/** A tappable card with a caption, a large figure and an optional line under it. */
@Composable
internal fun StatCard(title: String, value: String, modifier: Modifier = Modifier, onClick: () -> Unit, subtitle: String? = null) {
    PaperCard(modifier.clip(RoundedCornerShape(22.dp)).clickable(onClick = onClick)) {
        Text(title, color = Muted, style = MaterialTheme.typography.labelLarge)
        Text(value, style = MaterialTheme.typography.headlineLarge)
        subtitle?.let { Text(it, color = Muted, style = MaterialTheme.typography.bodyMedium) }
    }
}

/** One customer search hit: name, then note and phone. */
@Composable
internal fun CustomerSearchCard(customer: CustomerEntity, onClick: () -> Unit) {
    PaperCard(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) { SuggestionLabel(customer) }
    }
}

@Composable
internal fun viewInShopLabel() {
    Text("View all caps in the shop")
}
