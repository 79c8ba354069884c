/*
 * Holds what the camera screen's done handler needs, including the ledger repository, the
 * persistOnDone flag and the cap id, and runs it as a no-argument action.
 */
package ng.com.cannysoft.capstore.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import ng.com.cannysoft.capstore.data.LedgerRepository

/* Forwards the camera screen's captured state to [onCameraDone]. */
class RecordsScreensCameraDoneAction(
    val persistOnDone: Boolean,
    val onDone: () -> Unit,
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val localShots: SnapshotStateList<File>,
    val context: Context,
    val repository: LedgerRepository,
    val capId: String,
    val message: MutableState<String?>,
) : () -> Unit {
    /**
     * The states and the list are shared objects, so each call sees changes made to them elsewhere
     * since construction.
     */
    override fun invoke(): Unit =
        onCameraDone(persistOnDone, onDone, scope, busy, localShots, context, repository, capId, message)
}
