/*
 * Keeps the ledger in a Room database and moves data between it and sync. Local edits write rows,
 * queue an outbox payload and log an activity entry. Pulled changes are merged back by timestamp.
 * The outbox and the photo queue are worked in batches: callers take a batch, act on it, then
 * delete or bump the entries. The sync cursor and license rows live in the same database.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.withTransaction
import java.io.File
import kotlinx.coroutines.flow.Flow
import ng.com.cannysoft.capstore.security.LeaseSnapshot
import org.json.JSONObject

class LedgerRepository(
    private val db: AppDatabase,
    private val filesDir: File,
) {
    /**
     * The count is clamped to 1..40 before it is compared, so 0 becomes 1 and 55 becomes 40. If
     * the clamped value equals the stored count, nothing is written, queued or logged.
     */
    suspend fun correctCapCount(orderId: String, count: Int) = write {
        val current = db.orders().get(orderId) ?: return@write
        val corrected = count.coerceIn(1, 40)
        if (corrected == current.capCount) return@write
        val now = System.currentTimeMillis()
        // Only auto-generated labels like "3 caps" follow the new count.
        val label = if (current.label.matches(Regex("""^\d+ caps?$"""))) {
            // For example, "3 caps" corrected to 1 becomes "1 cap", while a custom label such as
            // "Blue set" is kept as it is.
            if (corrected == 1) "1 cap" else "$corrected caps"
        } else current.label
        val updated = current.copy(capCount = corrected, label = label, updatedAt = now)
        db.orders().upsert(updated)
        // The updated row is queued under "order" with its id so that the change can be pushed
        // later.
        queue("order", orderId, orderPayload(updated))
        logAction(
            current.customerId,
            orderId,
            "Cap count corrected",
            "${if (corrected == 1) "1 cap" else "$corrected caps"}",
            now,
        )
    }

    suspend fun resetPhotoAttempts() = db.photoQueue().resetAttempts()

    suspend fun license(): LicenseEntity? = db.license().get()

    fun observeLicense(): Flow<LicenseEntity?> = db.license().observe()

    suspend fun saveLicense(row: LicenseEntity) = db.license().upsert(row)

    /**
     * A missing or non-numeric cursor reads as 0, so sync starts from the beginning.
     */
    suspend fun cursor(): Long = db.meta().get("sync_cursor")?.toLongOrNull() ?: 0L

    suspend fun setCursor(value: Long) = db.meta().put(MetaEntity("sync_cursor", value.toString()))

    suspend fun setMeta(key: String, value: String) = db.meta().put(MetaEntity(key, value))

    suspend fun outboxBatch(limit: Int): List<OutboxEntity> = db.outbox().next(limit)

    suspend fun deleteOutbox(ids: List<Long>) {
        // An empty list skips the DAO call entirely.
        if (ids.isNotEmpty()) db.outbox().deleteIds(ids)
    }

    suspend fun uploadBatch(limit: Int): List<PhotoQueueEntity> =
        db.photoQueue().next("upload", limit)

    suspend fun downloadBatch(limit: Int): List<PhotoQueueEntity> =
        db.photoQueue().next("download", limit)

    suspend fun photo(id: String): PhotoEntity? = db.photos().get(id)

    suspend fun markUploaded(photoId: String) {
        // If no photo row exists, this returns before the queue entry is deleted, so the entry
        // stays queued.
        val photo = db.photos().get(photoId) ?: return
        db.photos().upsert(photo.copy(synced = true))
        db.photoQueue().delete(photoId)
    }

    suspend fun bumpPhotoAttempt(photoId: String) = db.photoQueue().bump(photoId)

    suspend fun attachDownloaded(photoId: String, bytes: ByteArray) {
        val photo = db.photos().get(photoId) ?: return
        val full = File(photoDir("full"), "$photoId.jpg")
        val thumb = File(photoDir("thumb"), "$photoId.jpg")
        // The full file is written first because the thumbnail is scaled from it. Both files are
        // named by photo id, so a repeat download overwrites them.
        full.writeBytes(bytes)
        writeScaled(full, thumb, 320, 75)
        db.photos().upsert(
            photo.copy(
                synced = true,
                fullPath = full.absolutePath,
                thumbPath = thumb.absolutePath,
            ),
        )
        db.photoQueue().delete(photoId)
    }

    /**
     * All kinds are applied in one transaction, customers first, so a throw from any record rolls
     * back the whole pull.
     */
    suspend fun applyPull(changes: JSONObject) = db.withTransaction {
        changes.optJSONArray("customers")?.objects()?.forEach { applyCustomer(it) }
        changes.optJSONArray("orders")?.objects()?.forEach { applyOrder(it) }
        changes.optJSONArray("activity")?.objects()?.forEach { applyActivity(it) }
        changes.optJSONArray("receipts")?.objects()?.forEach { applyReceipt(it) }
        changes.optJSONArray("photos")?.objects()?.forEach { applyPhoto(it) }
    }

    /**
     * Copies license fields under different names, for example trustedElapsedMs becomes
     * issuedElapsedMs.
     */
    fun toSnapshot(row: LicenseEntity): LeaseSnapshot = LeaseSnapshot(
        issuedElapsedMs = row.trustedElapsedMs,
        issuedWallMs = row.issuedTrustedMs,
        leaseDurationMs = row.leaseDurationMs,
        highWaterWallMs = row.wallHighWaterMs,
        lastElapsedRealtime = row.lastElapsedRealtime,
        status = row.status,
    )

    internal suspend fun applyCustomer(json: JSONObject) {
        val id = json.getString("id")
        val local = db.customers().get(id)
        // getLong throws when updatedAt is absent. An equal timestamp lets the pulled row
        // overwrite the local one.
        val remoteUpdated = json.getLong("updatedAt")
        // A newer local row wins over the pulled one.
        if (local != null && local.updatedAt > remoteUpdated) return
        // When "active" is absent it defaults to true. photoPath always comes from the local row,
        // or is empty when there is none.
        val customer = CustomerEntity(
            id = id,
            name = json.optString("name"),
            phone = json.optString("phone"),
            note = json.optString("note"),
            balanceKobo = json.optLong("balanceKobo"),
            createdAt = json.optLong("createdAt", remoteUpdated),
            updatedAt = remoteUpdated,
            deletedAt = json.millisOrNull("deletedAt"),
            rev = json.optLong("rev"),
            active = if (json.has("active")) json.optBoolean("active", true) else true,
            photoPath = local?.photoPath.orEmpty(),
        )
        db.customers().upsert(customer)
        // Keep the customer name stored on orders in step with the pulled customer.
        db.orders().renameCustomer(id, customer.name)
    }
}
