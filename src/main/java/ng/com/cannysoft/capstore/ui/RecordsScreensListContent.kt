/*
 * Lets the records list builder serve as lazy list content by storing the records and photos, the
 * states, the enabled flag and the photo callback.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ng.com.cannysoft.capstore.data.PhotoEntity
import ng.com.cannysoft.capstore.data.ShopRecord

/* Builds the records list items through [recordsListContent]. */
class RecordsScreensListContent(
    val records: List<ShopRecord>,
    val photos: List<PhotoEntity>,
    val onShowAll: () -> Unit,
    val showAll: State<Boolean>,
    val message: State<String?>,
    val balance: State<Long>,
    val enabled: Boolean,
    val onPhoto: (Int) -> Unit,
    val chosen: MutableState<ShopRecord?>,
) : (LazyListScope) -> Unit {
    /**
     * Only the listScope received at call time varies, and it goes last; everything else is fixed
     * when the object is built.
     */
    override fun invoke(listScope: LazyListScope): Unit =
        recordsListContent(records, photos, onShowAll, showAll, message, balance, enabled, onPhoto, chosen, listScope)
}
