/*
 * Cancels any queued unique work named capstore-sync; nothing is enqueued here.
 */
package ng.com.cannysoft.capstore.data

import android.content.Context
import androidx.work.WorkManager

object CapSync {
    /** Cancels any pending unique sync work; [force] is not used. */
    fun enqueue(context: Context, force: Boolean) {
        WorkManager.getInstance(context).cancelUniqueWork("capstore-sync")
    }
}
