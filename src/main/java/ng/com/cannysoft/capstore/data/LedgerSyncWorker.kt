/*
 * Runs as a WorkManager coroutine job that syncs through container.api.sync. Each round sends up
 * to 200 outbox items with the current cursor, removes the items the server applied or rejected,
 * applies the returned changes and saves the new cursor. The loop stops once nothing was sent and
 * the server reports no more, or after 20 rounds.
 */
package ng.com.cannysoft.capstore.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import ng.com.cannysoft.capstore.container

/**
 * Background sync that pushes the local outbox and pulls the server's changes.
 */
class LedgerSyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = applicationContext.container()
        // A revoked flag or a missing repository fails the job without retry. With no license
        // stored, the job reports success without syncing.
        if (container.flags.isRevoked() || !container.hasRepository()) return Result.failure()
        val repo = container.repository
        val lic = repo.license() ?: return Result.success()

        return try {
            var since = repo.cursor()
            // Drain pushes and pulls until the server reports we are caught up, at most 20 rounds.
            var round = 0
            while (round < 20) {
                val batch = repo.outboxBatch(200)
                val result = container.api.sync(lic, since, batch)
                // Items the server applied or rejected leave the outbox.
                repo.deleteOutbox(result.applied + result.rejected)
                repo.applyPull(result.changes)
                // The cursor is saved only after applyPull, so if applying fails the old cursor
                // remains and the next run pulls the same changes again.
                repo.setCursor(result.cursor)
                since = result.cursor
                round++
                if (batch.isEmpty() && !result.hasMore) break
            }
            repo.setMeta(LedgerRepository.KEY_LAST_SYNC, System.currentTimeMillis().toString())
            Result.success()
        } catch (error: ApiException) {
            // A 403 marks the container revoked and fails for good. Any other ApiException or
            // IOException asks WorkManager to retry later.
            if (error.code == 403) { container.markRevoked(); Result.failure() } else Result.retry()
        } catch (error: IOException) {
            Result.retry()
        }
    }
}
