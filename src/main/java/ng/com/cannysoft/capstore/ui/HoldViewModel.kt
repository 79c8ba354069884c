/*
 * Backs the collection screen: watch sets the customer id that customer and orders follow, and
 * collect records any payment taken at hand-over, hands the order over, then flashes a result or
 * stores a shop-closed error in message. Until watch gets a non-blank id, customer emits null and
 * orders emits an empty list without touching the repository.
 */
package ng.com.cannysoft.capstore.ui

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import ng.com.cannysoft.capstore.CapStoreApp
import ng.com.cannysoft.capstore.data.ShopClosedException

class HoldViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = (app as CapStoreApp).container.repository
    private val customerId = MutableStateFlow("")
    /**
     * flatMapLatest drops the previous customer's stream when the id changes, so only the latest
     * watched id feeds customer and orders.
     */
    val customer = customerId.flatMapLatest { id -> if (id.isBlank()) flowOf(null) else repository.observeCustomer(id) }
    val orders = customerId.flatMapLatest { id -> if (id.isBlank()) flowOf(emptyList()) else repository.observeCustomerOrders(id) }
    val message = MutableStateFlow<String?>(null)

    fun watch(id: String) { customerId.value = id }

    fun collect(orderId: String, collectedBy: String, name: String, phone: String, paid: Boolean, owedKobo: Long, collectorPhoto: Bitmap? = null) {
        viewModelScope.launch {
            try {
                // Money owed is only recorded when it was paid at hand-over
                if (paid && owedKobo > 0) {
                    // If the order cannot be found, the coroutine ends here and neither the
                    // deposit nor the hand-over happens.
                    val order = repository.getOrder(orderId) ?: return@launch
                    repository.addMoney(order.customerId, orderId, "deposit", owedKobo, "Paid on collection")
                }
                repository.handOver(orderId, collectedBy, name, phone, collectorPhoto)
                getApplication<CapStoreApp>().flash(if (paid && owedKobo > 0) "Caps collected. Deposit saved." else "Caps collected.")
            } catch (e: ShopClosedException) {
                message.value = e.message
            }
        }
    }
}
