/*
 * Packages the order list, the view model and three states as a no-argument action, so a click can
 * start the order handler without arguments.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/* Forwards the captured order state to [onOrderAction]. */
class RecordsScreensOrderAction(
    val list: SnapshotStateList<*>,
    val model: OrderViewModel,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
) : () -> Unit {
    /**
     * Fields go to onOrderAction by position, so their order must match its parameters.
     */
    override fun invoke(): Unit = onOrderAction(list, model, firstState, secondState, thirdState)
}
