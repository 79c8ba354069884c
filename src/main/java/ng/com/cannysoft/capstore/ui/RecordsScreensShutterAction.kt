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
import java.io.File
import kotlinx.coroutines.CoroutineScope

/* Forwards the camera screen's captured state to [onShutter]. */
class RecordsScreensShutterAction(
    val persistOnDone: Boolean,
    val localShots: SnapshotStateList<File>,
    val capId: String,
    val context: Context,
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val taken: MutableIntState,
    val capture: ImageCapture,
    val draft: SnapshotStateList<File>,
    val message: MutableState<String?>,
) : () -> Unit {
    /**
     * Arguments go in constructor order. This action and the capture action hold identical fields
     * but call different handlers.
     */
    override fun invoke(): Unit =
        onShutter(persistOnDone, localShots, capId, context, scope, busy, taken, capture, draft, message)
}
