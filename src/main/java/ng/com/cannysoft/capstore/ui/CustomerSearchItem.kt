/*
 * Shows one search hit as a card in a lazy list. Tapping it empties the model's query and then
 * passes the hit's id to the open-customer callback.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ng.com.cannysoft.capstore.data.CustomerEntity

class CustomerSearchItem(
    private val model: DashboardViewModel,
    private val onOpenCustomer: (String) -> Unit,
    private val hits: State<List<CustomerEntity>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie within hits.value, or the list lookup throws.
        val entity = hits.value[index]
        // Clears the search before opening the chosen customer.
        val onClick = remember(model, onOpenCustomer, entity) {
            {
                // The handler is remembered against model, callback and entity, so a different hit
                // at this index gets a new handler.
                model.query.value = ""
                onOpenCustomer(entity.id)
            }
        }

        CustomerSearchCard(entity, onClick)
    }
}
