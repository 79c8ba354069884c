/*
 * Renders one paged customer row by index, marks it when it matches the current selection, and
 * sends a tap either to selection or to opening by id.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.paging.compose.LazyPagingItems
import ng.com.cannysoft.capstore.data.CustomerEntity

/**
 * The shared selected state is written here, so every row's highlight follows the last tap.
 */
@Composable
internal fun LazyItemScope.CustomerItems(
    index: Int,
    customers: LazyPagingItems<CustomerEntity>,
    wide: Boolean,
    selected: MutableState<String?>,
    onOpenCustomer: (String) -> Unit,
) {
    // Placeholders of not yet loaded pages render nothing
    val customer = customers[index] ?: return
    // On wide layouts the customer is selected in place instead of opened
    CustomerRow(customer, selected.value == customer.id) { if (wide) selected.value = customer.id else onOpenCustomer(customer.id) }
}
