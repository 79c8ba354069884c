/*
 * Records cap photos and money lines, storing each change locally and handing it to queue with a
 * kind, an id and a JSON payload. The ledger methods run inside write and follow one order: upsert
 * the entry, queue it, recompute the customer, refresh outstanding, then log, all with a single
 * timestamp. Photo capture scales its files before opening the transaction, so image work stays
 * outside it. Removals set deletedAt and keep the row.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.withTransaction
import java.io.File
import java.util.UUID
import org.json.JSONObject

class LedgerRepository(
    private val db: AppDatabase,
) {

    // -------- photos ------------------------------------------------------------------------

    /**
     * Scale [source] into a full frame (≤1600px, q80) and a thumbnail (≤320px, q75), delete the
     * source file, then record the photo in one transaction.
     */
    suspend fun saveCapturedPhoto(capId: String, source: File) {
        requireWrite()
        // An unknown cap returns before any file is written, so the source file is left in place.
        val cap = db.caps().get(capId) ?: return
        val photoId = UUID.randomUUID().toString()
        val fullFile = File(photoDir("full"), "$photoId.jpg")
        val thumbFile = File(photoDir("thumb"), "$photoId.jpg")
        // The path returned by writeScaled is stored for the full frame, while the thumbnail is
        // recorded by thumbFile.path.
        val fullPath = writeScaled(source, fullFile, maxEdge = 1600, quality = 80)
        writeScaled(source, thumbFile, maxEdge = 320, quality = 75)
        // The source is removed before the database write, so from here only the scaled copies
        // exist on disk.
        source.delete()

        val now = System.currentTimeMillis()
        // The photo row and its queue item commit together, so neither is stored without the
        // other.
        db.withTransaction {
            db.photos().upsert(
                PhotoEntity(id = photoId, capId = capId, orderId = cap.orderId,
                    path = fullPath, thumbPath = thumbFile.path, driveName = fullFile.name,
                    createdAt = now))
            // The payload carries the cap's customer and order ids alongside the file paths and
            // driveName.
            queue("photo", photoId, JSONObject()
                .put("customerId", cap.customerId)
                .put("orderId", cap.orderId)
                .put("capId", capId)
                .put("path", fullPath)
                .put("thumbPath", thumbFile.path)
                .put("driveName", fullFile.name))
        }
    }

    /** Soft-delete a photo and log the removal against its cap. */
    suspend fun deletePhoto(photoId: String) = write {
        val photo = db.photos().get(photoId) ?: return@write
        val now = System.currentTimeMillis()
        // A missing cap does not stop the delete; it only skips the log entry.
        val cap = db.caps().get(photo.capId)
        softDeletePhoto(photo, now)
        if (cap != null) logAction(cap.customerId, photo.orderId, "Photo removed", cap.label, now)
    }

    // -------- ledger ------------------------------------------------------------------------

    suspend fun addMoney(customerId: String, orderId: String, type: String, amountKobo: Long, note: String) =
        write {
            val now = System.currentTimeMillis()
            val entry = LedgerEntryEntity(
                id = UUID.randomUUID().toString(),
                customerId = customerId,
                orderId = orderId,
                type = type,
                amountKobo = amountKobo,
                note = note,
                createdAt = now,
                updatedAt = now,
            )
            db.ledger().upsert(entry)
            queue("ledger", entry.id, ledgerPayload(entry))
            recomputeCustomer(customerId, now)
            refreshOutstanding()
            // Only "deposit" and "payment" count as Deposit; any other type, such as "refund", is
            // logged as Service charge.
            val kind = if (type == "deposit" || type == "payment") "Deposit" else "Service charge"
            logAction(customerId, orderId, "Figure added", kind, now)
        }

    /**
     * Change the amount on a ledger line. Deleted lines, non-positive amounts and unchanged
     * amounts are ignored.
     */
    suspend fun correctMoney(id: String, amountKobo: Long) = write {
        val entry = db.ledger().get(id) ?: return@write
        // For example, a line already at 5000 corrected to 5000, or to 0, returns with nothing
        // written, queued or logged.
        if (entry.deletedAt != null || amountKobo <= 0L || amountKobo == entry.amountKobo) return@write
        val now = System.currentTimeMillis()
        val corrected = entry.copy(amountKobo = amountKobo, updatedAt = now)
        db.ledger().upsert(corrected)
        queue("ledger", id, ledgerPayload(corrected))
        recomputeCustomer(entry.customerId, now)
        refreshOutstanding()
        val kind = if (entry.type == "deposit" || entry.type == "payment") "Deposit" else "Service charge"
        logAction(entry.customerId, entry.orderId, "Figure corrected", kind, now)
    }

    /** Soft-delete a ledger line, recompute the customer and log the removal. */
    suspend fun removeMoney(id: String) = write {
        val entry = db.ledger().get(id) ?: return@write
        if (entry.deletedAt != null) return@write
        val now = System.currentTimeMillis()
        // Both updatedAt and deletedAt take the same now, and the row is upserted and queued like
        // a correction.
        val removed = entry.copy(updatedAt = now, deletedAt = now)
        db.ledger().upsert(removed)
        queue("ledger", id, ledgerPayload(removed))
        recomputeCustomer(entry.customerId, now)
        refreshOutstanding()
        val kind = if (entry.type == "deposit" || entry.type == "payment") "Deposit" else "Service charge"
        logAction(entry.customerId, entry.orderId, "Figure removed", kind, now)
    }
}
