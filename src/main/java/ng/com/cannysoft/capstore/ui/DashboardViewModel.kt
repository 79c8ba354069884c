/*
 * Exposes dashboard figures and customer search results as flows drawn from the app's ledger
 * repository. The single query state feeds two debounced pipelines, and transformLatest cancels a
 * stale lookup as soon as newer text arrives. Construction starts a summary refresh in
 * viewModelScope. Row taps are also resolved there, and the result is handed back to the UI as a
 * customer id or an order id.
 */
package ng.com.cannysoft.capstore.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import ng.com.cannysoft.capstore.CapStoreApp
import ng.com.cannysoft.capstore.data.CustomerEntity
import ng.com.cannysoft.capstore.data.InShopCustomer
import ng.com.cannysoft.capstore.data.LedgerRepository

/**
 * Dashboard state and use cases: the in-shop / collected-this-week counts, and an in-shop
 * customer list searchable live from [query].
 */
class DashboardViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the Application to be CapStoreApp; any other Application type throws
     * ClassCastException when this ViewModel is built.
     */
    private val repository: LedgerRepository = (app as CapStoreApp).container.repository

    /** Current search text. */
    val query = MutableStateFlow("")

    /**
     * The repository flow is passed through unchanged, with no debounce or mapping here.
     */
    val capsInShop: Flow<Int> = repository.observeCapsInShop()

    val collectedThisWeek: Flow<Int> = repository.observeCapsCollectedThisWeek()

    /**
     * The launch is bound to viewModelScope, so the refresh is cancelled if the ViewModel is
     * cleared before it completes.
     */
    init {
        // Refresh the summary figures on entry.
        viewModelScope.launch { repository.refreshSummary() }
    }

    /** In-shop preview for the current query. */
    @OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
    val preview: Flow<List<InShopCustomer>> =
        query.debounce(250).transformLatest { text ->
            emitAll(repository.previewInShop(text))
        }

    /** Customers matching the current query; empty while the query is blank. */
    @OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
    val hits: Flow<List<CustomerEntity>> = query.debounce(200).transformLatest { text ->
        emit(if (text.isBlank()) emptyList() else repository.searchCustomers(text))
    }

    /**
     * Act on a row tap: a customer with several records goes to [onChoose]; otherwise the
     * oldest holding order, if any, opens through [onOpenOrder].
     */
    fun open(row: InShopCustomer, onOpenOrder: (String) -> Unit, onChoose: (String) -> Unit) {
        // The callbacks run inside this coroutine, on viewModelScope's main dispatcher, only after
        // the suspending lookup returns.
        viewModelScope.launch {
            // With 3 records, onChoose gets the customer id. With 1 record, the lookup runs; a
            // blank id means no callback fires.
            if (row.records > 1) onChoose(row.customer.id)
            else repository.oldestHoldingId(row.customer.id).takeIf { it.isNotBlank() }?.let(onOpenOrder)
        }
    }
}
