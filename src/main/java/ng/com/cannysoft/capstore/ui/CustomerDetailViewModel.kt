/*
 * Backs a customer detail screen: one watched customer id feeds the customer, order, ledger and
 * record streams, and the write actions read that same id. Until watch is called, every stream
 * emits null or an empty list, and the actions that check the id return without writing. runWrite
 * runs each write in viewModelScope and puts any closed-shop refusal into message.
 */
package ng.com.cannysoft.capstore.ui

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import ng.com.cannysoft.capstore.CapStoreApp
import ng.com.cannysoft.capstore.data.CustomerEntity
import ng.com.cannysoft.capstore.data.LedgerEntryEntity
import ng.com.cannysoft.capstore.data.LedgerRepository
import ng.com.cannysoft.capstore.data.OrderEntity
import ng.com.cannysoft.capstore.data.ShopClosedException
import ng.com.cannysoft.capstore.data.ShopRecord
import ng.com.cannysoft.capstore.data.parseNairaToKobo

/** Watches one customer along with their orders and ledger history. */
class CustomerDetailViewModel(app: Application) : AndroidViewModel(app) {
    private val repository: LedgerRepository = (app as CapStoreApp).container.repository

    /**
     * Holds the latest closed-shop refusal text; only runWrite sets it, and nothing here clears
     * it.
     */
    val message = MutableStateFlow<String?>(null)

    // The currently-watched customer drives every screen stream; a new id switches
    // all of them to that customer.
    private val customerId = MutableStateFlow("")

    /**
     * flatMapLatest cancels the previous customer's query when the id changes, so rows from two
     * customers never mix; a blank id emits null without querying.
     */
    val customer: Flow<CustomerEntity?> =
        customerId.flatMapLatest { id -> if (id.isBlank()) flowOf(null) else repository.observeCustomer(id) }
    val orders: Flow<List<OrderEntity>> =
        customerId.flatMapLatest { id -> if (id.isBlank()) flowOf(emptyList()) else repository.observeCustomerOrders(id) }
    val ledger: Flow<List<LedgerEntryEntity>> =
        customerId.flatMapLatest { id -> if (id.isBlank()) flowOf(emptyList()) else repository.observeCustomerLedger(id) }
    val record: Flow<List<ShopRecord>> =
        customerId.flatMapLatest { id -> if (id.isBlank()) flowOf(emptyList()) else repository.observeCustomerRecord(id) }

    fun watch(id: String) {
        // StateFlow ignores a value equal to the current one, so watching the same id again does
        // not restart the queries.
        customerId.value = id
    }

    fun saveProfile(name: String, phone: String, note: String) = runWrite {
        val id = customerId.value
        if (id.isBlank()) return@runWrite
        repository.updateCustomer(id, name, phone, note)
        app().flash("Customer updated.")
    }

    fun savePhoto(bitmap: Bitmap) = runWrite {
        val id = customerId.value
        if (id.isBlank()) return@runWrite
        repository.setCustomerPhoto(id, bitmap)
        // The bitmap is recycled after the repository call returns, so callers must not reuse it;
        // if that call throws, recycling is skipped.
        bitmap.recycle()
        app().flash("Photo saved.")
    }

    /** Opens the order for collection when one is outstanding, or the choice list when there are several. */
    fun collectCaps(onOpenOrder: (String) -> Unit, onChoose: (String) -> Unit) {
        viewModelScope.launch {
            val id = customerId.value
            if (id.isBlank()) return@launch
            // The held orders are read once, not observed: none shows a notice, exactly one opens
            // that order, and more than one passes the customer id to the chooser.
            val held = repository.holdingOrders(id)
            when {
                held.isEmpty() -> app().flash("No caps in the shop.")
                held.size == 1 -> onOpenOrder(held.first().id)
                else -> onChoose(id)
            }
        }
    }

    fun setActive(active: Boolean) = runWrite {
        val id = customerId.value
        if (id.isBlank()) return@runWrite
        repository.setCustomerActive(id, active)
        app().flash(if (active) "Customer reactivated." else "Customer deactivated.")
    }

    fun addMoney(type: String, amount: String, note: String) = runWrite {
        // An amount that parseNairaToKobo cannot read ends the write with no message.
        val kobo = parseNairaToKobo(amount) ?: return@runWrite
        repository.addMoney(customerId.value, null, type, kobo, note)
        app().flash("Deposit saved.")
    }

    /**
     * Here id is a ledger entry's id, not the watched customer's.
     */
    fun correctMoney(id: String, amount: String) = runWrite {
        val kobo = parseNairaToKobo(amount) ?: return@runWrite
        repository.correctMoney(id, kobo)
        app().flash("Figure corrected.")
    }

    fun removeMoney(id: String) = runWrite {
        repository.removeMoney(id)
        app().flash("Figure removed.")
    }

    /** Runs [block], reporting a closed-shop refusal as a brief message instead of crashing. */
    private fun runWrite(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: ShopClosedException) {
                // Only ShopClosedException is caught; any other failure escapes the coroutine.
                message.value = e.message
            }
        }
    }

    private fun app() = getApplication<CapStoreApp>()
}
