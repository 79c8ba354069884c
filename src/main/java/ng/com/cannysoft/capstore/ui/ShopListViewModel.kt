/*
 * Turns one search query into two result lists: a paged list of collected orders and a live list
 * of in-shop customers. Both lists wait for 250 ms without edits before searching, and each new
 * query cancels the previous search. Tapping a customer row opens an order or hands off to a
 * chooser, and the companion factory builds instances.
 */
package ng.com.cannysoft.capstore.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import ng.com.cannysoft.capstore.CapStoreApp
import ng.com.cannysoft.capstore.data.InShopCustomer
import ng.com.cannysoft.capstore.data.OrderEntity

/** Search-driven lists of collected orders and in-shop customers. */
class ShopListViewModel(app: Application, private val holding: Boolean) : AndroidViewModel(app) {
    /**
     * The cast requires the running Application to be CapStoreApp; any other type throws
     * ClassCastException here.
     */
    private val repository = (app as CapStoreApp).container.repository

    /**
     * Both result flows read this one value, so a single write restarts both searches.
     */
    val query = MutableStateFlow("")

    /**
     * flatMapLatest drops the old Pager on each new query, and cachedIn shares the loaded pages
     * among collectors until the ViewModel is cleared.
     */
    @OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.FlowPreview::class)
    val orders: Flow<PagingData<OrderEntity>> = query.debounce(250)
        .flatMapLatest { raw ->
            Pager(
                config = PagingConfig(pageSize = 30, enablePlaceholders = false, initialLoadSize = 30),
                pagingSourceFactory = { repository.collectedOrders(raw) },
            ).flow
        }
        .cachedIn(viewModelScope)

    /**
     * Not cached, so each collector runs its own debounced search.
     */
    @OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.FlowPreview::class)
    val customers: Flow<List<InShopCustomer>> =
        query.debounce(250).flatMapLatest { repository.observeInShop(it) }

    /** One record opens its oldest holding order; several hand the customer id to [onChoose]. */
    fun open(row: InShopCustomer, onOpenOrder: (String) -> Unit, onChoose: (String) -> Unit) {
        viewModelScope.launch {
            // For example, three records calls onChoose; one record whose lookup returns an empty
            // or blank id calls neither callback.
            if (row.records > 1) onChoose(row.customer.id)
            else repository.oldestHoldingId(row.customer.id).takeIf { it.isNotBlank() }?.let(onOpenOrder)
        }
    }

    companion object {
        /**
         * Reads the Application from CreationExtras and passes the holding flag through.
         */
        fun factory(holding: Boolean) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                ShopListViewModel(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application, holding) as T
        }
    }
}
