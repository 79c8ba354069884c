/*
 * Renders one in-shop customer card by list index and hands taps to the view model with both
 * navigation callbacks.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ng.com.cannysoft.capstore.data.InShopCustomer

@Composable
internal fun ShopCustomerItem(index: Int, customers: State<List<InShopCustomer>>, model: ShopListViewModel, onOpenOrder: (String) -> Unit, onChoose: (String) -> Unit) {
    // index must lie within customers.value.
    val customer = customers.value[index]
    InShopCustomerCard(customer) { model.open(customer, onOpenOrder, onChoose) }
}
