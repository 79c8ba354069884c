/*
 * Lets the records list builder serve as lazy list content by storing two lists, the states, the
 * enabled flag and an index callback.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/* Builds the records list items through [recordsListContent]. */
class RecordsScreensListContent(
    val firstList: List<*>,
    val secondList: List<*>,
    val action: () -> Unit,
    val firstState: State<*>,
    val secondState: State<*>,
    val thirdState: State<*>,
    val enabled: Boolean,
    val callback: (Int) -> Unit,
    val fourthState: MutableState<*>,
) : (LazyListScope) -> Unit {
    /**
     * Only the listScope received at call time varies, and it goes last; everything else is fixed
     * when the object is built.
     */
    override fun invoke(listScope: LazyListScope): Unit =
        recordsListContent(firstList, secondList, action, firstState, secondState, thirdState, enabled, callback, fourthState, listScope)
}
