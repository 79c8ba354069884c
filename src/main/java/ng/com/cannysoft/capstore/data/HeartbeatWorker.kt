/*
 * Runs one heartbeat per WorkManager run and maps its outcome to a Result. The worker keeps no
 * state of its own: it reads the revoked flag and makes the heartbeat call through the app
 * container each time.
 */
package ng.com.cannysoft.capstore.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import ng.com.cannysoft.capstore.container

/**
 * Periodic device heartbeat. Renews the lease once the device is activated.
 * A revoked shop or a 403 from the server stops the loop; other API errors
 * and network failures are retried later.
 */
class HeartbeatWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = applicationContext.container()
        // A revoked shop stops renewing.
        if (container.flags.isRevoked()) return Result.failure()
        return try {
            // Only renews once the device is activated.
            container.heartbeatIfActivated()
            // Returned whenever the call completes without throwing, including when it did
            // nothing. Exceptions other than ApiException and IOException propagate out of doWork.
            Result.success()
        } catch (e: ApiException) {
            // 403: the lease is gone, stop renewing; anything else: retry later.
            if (e.code == 403) Result.failure() else Result.retry()
        } catch (e: IOException) {
            // Offline: try again later.
            Result.retry()
        }
    }
}
