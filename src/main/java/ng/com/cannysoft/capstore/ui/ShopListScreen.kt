/*
 * The two shop lists under one searchable header: with showOpen the customers whose caps are
 * in the shop (a tap opens the one order, or hands the customer id to onShop when several
 * records are held), otherwise the paged collected orders (a tap opens the order).
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import ng.com.cannysoft.capstore.data.InShopCustomer
import ng.com.cannysoft.capstore.data.OrderEntity

@Composable
fun ShopListScreen(showOpen: Boolean, onBack: () -> Unit, onOrder: (String) -> Unit, onShop: (String) -> Unit = {}) {
    val model: ShopListViewModel = viewModel(factory = ShopListViewModel.factory(showOpen))
    val query = model.query.collectAsState()
    // Only the list this screen shows is collected, so the other search never runs.
    val customers: State<List<InShopCustomer>>? = if (showOpen) model.customers.collectAsState(initial = emptyList()) else null
    val orders: LazyPagingItems<OrderEntity>? = if (showOpen) null else model.orders.collectAsLazyPagingItems()
    LazyColumn(
        Modifier.fillMaxSize().clearFocusOnTap(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { ShopListHeader(showOpen, onBack, model, query) }
        if (customers != null) {
            items(customers.value.size, key = { customers.value[it].customer.id }) { ShopCustomerItem(it, customers, model, onOrder, onShop) }
        }
        if (orders != null) {
            items(orders.itemCount, key = orders.itemKey { it.id }) { ShopOrderItem(it, orders, onOrder) }
        }
    }
}
