/*
 * Keeps the phone's local ledger and tombstones orders rather than removing rows. Writes must go
 * through the write gate, which throws ShopClosedException when allowWrite returns false and
 * otherwise runs the block in one Room transaction. Deleting an order cascades in order: each
 * cap's photos, the cap, the ledger entries, then the order. Each row is copied with updatedAt and
 * deletedAt set to now and handed to queue. Photo and collector files are deleted from disk along
 * the way.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.withTransaction
import java.io.File
import org.json.JSONObject

/**
 * Repository over the local ledger. Writes go through [write], which checks that this phone may
 * write and runs the block inside one Room transaction.
 */
class LedgerRepository(
    private val db: AppDatabase,
    private val allowWrite: suspend () -> Boolean,
) {

    /**
     * Tombstones an order with its caps, their photos and its ledger entries, queueing a sync row
     * for each, and deletes the collector photo from disk.
     */
    private suspend fun softDeleteOrder(order: OrderEntity, now: Long) {
        for (cap in db.caps().allForOrder(order.id)) {
            for (photo in db.photos().allForCap(cap.id)) softDeletePhoto(photo, now)
            // Every row in one cascade gets the same now, so all of them share one deletion time.
            val deadCap = cap.copy(updatedAt = now, deletedAt = now)
            db.caps().upsert(deadCap)
            queue("cap", cap.id, capPayload(deadCap))
        }
        for (entry in db.ledger().allForOrder(order.id)) {
            val deadEntry = entry.copy(updatedAt = now, deletedAt = now)
            db.ledger().upsert(deadEntry)
            queue("ledger", entry.id, ledgerPayload(deadEntry))
        }
        if (order.collectorPhotoPath.isNotBlank()) File(order.collectorPhotoPath).delete()
        // The path is cleared because its file was just deleted.
        val deadOrder = order.copy(updatedAt = now, deletedAt = now, collectorPhotoPath = "")
        db.orders().upsert(deadOrder)
        queue("order", order.id, orderPayload(deadOrder))
    }

    /** Tombstones a photo, drops its upload queue row and removes its files from disk. */
    private suspend fun softDeletePhoto(photo: PhotoEntity, now: Long) {
        val deadPhoto = photo.copy(updatedAt = now, deletedAt = now)
        db.photos().upsert(deadPhoto)
        queue("photo", photo.id, photoPayload(deadPhoto))
        db.photoQueue().delete(photo.id)
        if (photo.fullPath.isNotBlank()) File(photo.fullPath).delete()
        if (photo.thumbPath.isNotBlank()) File(photo.thumbPath).delete()
    }

    internal suspend fun queue(type: String, id: String, payload: JSONObject) {
    }

    private suspend fun <T> write(block: suspend () -> T): T {
        // This check runs before the transaction opens, so a phone that may not write fails before
        // any row changes.
        requireWrite()
        ensureSummary()
        // If the block throws, Room rolls back every row the block wrote.
        return db.withTransaction { block() }
    }

    private suspend fun requireWrite() {
        if (!allowWrite()) throw ShopClosedException("This phone is not signed in.")
    }
}
