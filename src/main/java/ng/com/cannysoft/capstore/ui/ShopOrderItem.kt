/*
 * Renders one paged order as an OrderCard wired to the open callback; indexing the paging items
 * also tells the pager which position is shown.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.Composable
import androidx.paging.compose.LazyPagingItems
import ng.com.cannysoft.capstore.data.OrderEntity

@Composable
fun ShopOrderItem(index: Int, orders: LazyPagingItems<OrderEntity>, onOpenOrder: (String) -> Unit) {
    // Placeholders of a page that is not loaded yet are skipped.
    val order = orders[index] ?: return
    OrderCard(order, onOpenOrder)
}
