/*
 * Packages the order list, the view model and three states as a no-argument action, so a click can
 * start the order handler without arguments.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

/* Forwards the captured order state to [onOrderAction]. */
class RecordsScreensOrderAction(
    val shots: SnapshotStateList<File>,
    val model: OrderViewModel,
    val count: MutableState<String>,
    val charge: MutableState<String>,
    val dialog: MutableState<String>,
) : () -> Unit {
    /**
     * Fields go to onOrderAction by position, so their order must match its parameters.
     */
    override fun invoke(): Unit = onOrderAction(shots, model, count, charge, dialog)
}
