/*
 * Bundles the camera screen's inputs into a no-argument action for the shutter control: the
 * ImageCapture use case, two shot lists, an int state and two states.
 */
package ng.com.cannysoft.capstore.ui

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/* Forwards the camera screen's captured state to [onShutter]. */
class RecordsScreensShutterAction(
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
     * Arguments go in constructor order. This action and the capture action hold identical fields
     * but call different handlers.
     */
    override fun invoke(): Unit =
        onShutter(persistOnDone, firstList, text, context, scope, firstState, intState, capture, secondList, secondState)
}
