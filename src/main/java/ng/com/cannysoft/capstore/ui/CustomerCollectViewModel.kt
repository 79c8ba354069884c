/*
 * Holds one debtor's id in a state flow and derives two live streams from it: the customer record
 * and that customer's holding orders, both read from the ledger repository. Each stream uses
 * flatMapLatest, so when watch sets a new id the previous id's subscription is dropped and a fresh
 * query starts. With a blank id, they emit null or an empty list instead of querying. Callers must
 * call watch before either stream shows real data.
 */
package ng.com.cannysoft.capstore.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import ng.com.cannysoft.capstore.CapStoreApp
import ng.com.cannysoft.capstore.data.CustomerEntity
import ng.com.cannysoft.capstore.data.LedgerRepository
import ng.com.cannysoft.capstore.data.OrderEntity

/** Context for collecting one debtor's payments: who owes, and what is outstanding. */
class CustomerCollectViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast assumes the running Application is CapStoreApp; any other application class makes
     * construction throw ClassCastException.
     */
    private val repository: LedgerRepository = (app as CapStoreApp).container.repository

    /**
     * Starts blank, so both streams emit their fallback values until watch runs.
     */
    private val customerId = MutableStateFlow("")

    /** The single debtor being collected; null until [watch] runs. */
    val customer: Flow<CustomerEntity?> = customerId.flatMapLatest { id ->
        if (id.isBlank()) flowOf(null) else repository.observeCustomer(id)
    }

    /** This debtor's open orders; empty until [watch] runs. */
    val orders: Flow<List<OrderEntity>> = customerId.flatMapLatest { id ->
        if (id.isBlank()) flowOf(emptyList()) else repository.observeHoldingOrders(id)
    }

    /**
     * Setting the same id again emits nothing, because MutableStateFlow skips equal values, so the
     * current subscriptions stay in place.
     */
    fun watch(id: String) {
        customerId.value = id
    }
}
