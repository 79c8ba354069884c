/*
 * Bundles the same ten inputs as the shutter action into a no-argument action, which calls
 * onCapture instead of onShutter.
 */
package ng.com.cannysoft.capstore.ui

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/* Forwards the camera screen's captured state to [onCapture]. */
class RecordsScreensCaptureAction(
    val persistOnDone: Boolean,
    val firstList: SnapshotStateList<*>,
    val text: String,
    val context: Context,
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val intState: MutableIntState,
    val capture: ImageCapture,
    val secondList: SnapshotStateList<*>,
    val secondState: MutableState<*>,
) : () -> Unit {
    /**
     * The Boolean and String are fixed at construction, so a changed persistOnDone or text needs a
     * new instance; the states and lists stay shared.
     */
    override fun invoke(): Unit =
        onCapture(persistOnDone, firstList, text, context, scope, firstState, intState, capture, secondList, secondState)
}
