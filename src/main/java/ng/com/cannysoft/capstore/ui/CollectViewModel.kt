/*
 * Exposes two flows of collect-screen rows: one mirrors the repository's oldest-holding customers,
 * the other follows the search query. Both turn each CustomerEntity into a CollectHit through
 * collectHit. The search flow waits 250 ms after the last query change, and a newer query cancels
 * any lookups still running.
 */
package ng.com.cannysoft.capstore.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import ng.com.cannysoft.capstore.CapStoreApp
import ng.com.cannysoft.capstore.data.CustomerEntity

/**
 * Powers the customer-first collect screen.
 *
 * Default view: customers holding the shop's oldest caps. Search view: customers matching the
 * query. Both views enrich each row with how many caps the customer currently holds in this shop,
 * their holding count, and the oldest order id they hold caps from.
 */
class CollectViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the Application to be CapStoreApp; any other type throws
     * ClassCastException when the view model is built.
     */
    private val repository = (app as CapStoreApp).container.repository

    /**
     * The screen writes the search text here, and every change restarts the debounced search in
     * hits.
     */
    val query = MutableStateFlow("")

    /** Default (no-search) view: customers holding the shop's oldest caps. */
    val waiting: Flow<List<CollectHit>> = repository.observeOldestHoldingCustomers().map { rows ->
        rows.map { collectHit(it) }
    }

    /** Search view: customers matching the debounced query; empty while the query is blank. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val hits: Flow<List<CollectHit>> = query
        .debounce(250)
        .flatMapLatest { raw ->
            flow {
                // A blank query such as "   " emits an empty list without querying the repository.
                if (raw.isBlank()) emit(emptyList())
                else emit(repository.searchCustomers(raw).map { collectHit(it) })
            }
        }

    /**
     * Runs once per row, one after another, so 20 customers cost 60 repository calls.
     */
    private suspend fun collectHit(customer: CustomerEntity): CollectHit {
        val capsHere = repository.capsInShop(customer.id)
        val holdingCount = repository.holdingCount(customer.id)
        val orderId = repository.oldestHoldingOrderId(customer.id) ?: ""
        return CollectHit(customer, capsHere, holdingCount, orderId)
    }
}
