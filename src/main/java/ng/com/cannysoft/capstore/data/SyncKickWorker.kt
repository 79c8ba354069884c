/*
 * WorkManager worker whose only job is calling CapSync.enqueue with false on the application
 * context, then reporting success once that call returns.
 */
package ng.com.cannysoft.capstore.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Enqueues a sync run without a pull. */
class SyncKickWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        CapSync.enqueue(applicationContext, false)
        return Result.success()
    }
}
