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
import java.io.File
import kotlinx.coroutines.CoroutineScope

/* Forwards the camera screen's captured state to [onCapture]. */
class RecordsScreensCaptureAction(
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
     * The Boolean and String are fixed at construction, so a changed persistOnDone or capId needs a
     * new instance; the states and lists stay shared.
     */
    override fun invoke(): Unit =
        onCapture(persistOnDone, localShots, capId, context, scope, busy, taken, capture, draft, message)
}
