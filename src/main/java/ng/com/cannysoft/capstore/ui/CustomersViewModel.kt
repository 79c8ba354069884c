/*
 * Builds a paged, filtered customer list and a matching count from the same two inputs: the search
 * text and the show-inactive switch. It also handles adding customers. Both streams combine the
 * query, debounced by 250 ms, with the switch. Each restarts its repository query through
 * flatMapLatest whenever either input changes. The repository receives the inverse of showInactive
 * as its active-only flag, so false becomes true. Only the paged stream is cached in
 * viewModelScope. The count stream is re-collected fresh by each collector.
 */
package ng.com.cannysoft.capstore.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import ng.com.cannysoft.capstore.CapStoreApp
import ng.com.cannysoft.capstore.data.CustomerEntity
import ng.com.cannysoft.capstore.data.LedgerRepository
import ng.com.cannysoft.capstore.data.ShopClosedException

/** Customers list (paged) plus add-customer. */
class CustomersViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast assumes the running Application is CapStoreApp; any other application class makes
     * construction throw ClassCastException.
     */
    private val repository: LedgerRepository = (app as CapStoreApp).container.repository

    /** Live search query, debounced so each keystroke doesn't open a new pager. */
    val query = MutableStateFlow("")

    /** When true, deactivated customers are shown too; off by default. */
    val showInactive = MutableStateFlow(false)

    /**
     * Holds the latest error text from add, and null means there is nothing to show. Nothing in
     * this class clears it.
     */
    val message = MutableStateFlow<String?>(null)

    /** The filtered page stream, cached so rotation doesn't re-query.
     *  Debounced so each keystroke doesn't re-open a pager; the previous pager
     *  is cancelled by [flatMapLatest] when the query changes. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val customers: Flow<PagingData<CustomerEntity>> =
        combine(query.debounce(250), showInactive) { q, inactive -> q to inactive }
            .flatMapLatest { (q, inactive) ->
                Pager(
                    // Small pages and no placeholders.
                    PagingConfig(pageSize = 30, enablePlaceholders = false, initialLoadSize = 30),
                ) { repository.customerPaging(q, !inactive) }.flow
            }
            .cachedIn(viewModelScope)

    /** Live count of the customers matching the current filter (not paged). */
    @OptIn(ExperimentalCoroutinesApi::class)
    val customerCount: Flow<Int> =
        combine(query.debounce(250), showInactive) { q, inactive -> q to inactive }
            .flatMapLatest { (q, inactive) -> repository.observeCustomerCount(q, !inactive) }

    /** Creates the customer; the list updates live and a global flash confirms it. */
    fun add(name: String, phone: String, note: String) {
        // Launched in viewModelScope, so the insert is cancelled if the view model is cleared
        // before it finishes.
        viewModelScope.launch {
            try {
                // If this throws ShopClosedException, the flash is skipped and only message is
                // set. Any other exception is not caught here.
                repository.addCustomer(name, phone, note)
                getApplication<CapStoreApp>().flash("Customer added.")
            } catch (e: ShopClosedException) {
                // Passes the exception's own text straight through for the UI to display.
                message.value = e.message
            }
        }
    }
}
