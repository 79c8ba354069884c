/*
 * Deletes the camera screen's temporary shot files when its effect is disposed, but only when
 * persistOnDone is set.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

class RecordsScreensShotCleanup(
    private val persistOnDone: Boolean,
    private val localShots: SnapshotStateList<File>,
) : DisposableEffectResult {
    override fun dispose() {
        if (persistOnDone) {
            // A failed delete is ignored, and the list is cleared regardless.
            localShots.forEach { it.delete() }
            localShots.clear()
        }
    }
}
