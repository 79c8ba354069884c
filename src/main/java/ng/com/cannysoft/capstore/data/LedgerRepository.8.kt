/*
 * Merges JSON records into the local database, with one apply method per record kind that builds
 * an entity and upserts it by id. Orders and caps skip the write when the stored row has a newer
 * updatedAt, so replaying an older record changes nothing. Photos skip it only when that newer row
 * is also not deleted, and ledger entries are always overwritten. Local file paths are carried
 * over from the stored row rather than read from the JSON. rebuildBalances recomputes totals from
 * whatever is stored, so it reflects only the records applied before it runs.
 */
package ng.com.cannysoft.capstore.data

import java.io.File
import org.json.JSONObject

class LedgerRepository(private val db: AppDatabase) {

    suspend fun applyOrder(json: JSONObject) {
        val id = json.getString("id")
        val existing = db.orders().get(id)
        val updatedAt = json.getLong("updatedAt")
        // A strictly newer stored row wins and equal timestamps overwrite: stored 101 with
        // incoming 100 returns, while stored 100 with incoming 100 writes.
        if (existing != null && existing.updatedAt > updatedAt) return
        // capCount is clamped so a missing or 0 value becomes 1; collectorPhotoPath comes from the
        // stored row, or is empty for a new order.
        db.orders().upsert(OrderEntity(
            id = id,
            customerId = json.getString("customerId"),
            customerName = json.optString("customerName"),
            label = json.optString("label"),
            note = json.optString("note"),
            status = json.optString("status", "in_shop"),
            createdAt = json.optLong("createdAt", updatedAt),
            updatedAt = updatedAt,
            deletedAt = millisOrNull(json, "deletedAt"),
            rev = json.optLong("rev"),
            capCount = json.optInt("capCount", 1).coerceAtLeast(1),
            collectorName = json.optString("collectorName"),
            collectorPhone = json.optString("collectorPhone"),
            collectorPhotoPath = existing?.collectorPhotoPath.orEmpty(),
            collectedBy = json.optString("collectedBy"),
            collectedAt = json.optLong("collectedAt"),
        ))
    }

    suspend fun applyCap(json: JSONObject) {
        val id = json.getString("id")
        val existing = db.caps().get(id)
        val updatedAt = json.getLong("updatedAt")
        if (existing != null && existing.updatedAt > updatedAt) return
        db.caps().upsert(CapEntity(
            id = id,
            orderId = json.getString("orderId"),
            customerId = json.optString("customerId"),
            label = json.optString("label"),
            sortOrder = json.optInt("sortOrder"),
            createdAt = json.optLong("createdAt", updatedAt),
            updatedAt = updatedAt,
            deletedAt = millisOrNull(json, "deletedAt"),
            rev = json.optLong("rev"),
        ))
    }

    suspend fun applyPhoto(json: JSONObject) {
        val id = json.getString("id")
        val existing = db.photos().get(id)
        val incomingUpdated = json.getLong("updatedAt")
        // A newer stored row is protected only while it is not deleted: a stored row at 200 with
        // deletedAt set accepts an incoming record at 150, and a null deletedAt in that record
        // clears the deletion.
        if (existing != null && existing.updatedAt > incomingUpdated && existing.deletedAt == null) return
        val deletedAt = millisOrNull(json, "deletedAt")
        // Both paths stay blank for a photo that has no stored row.
        val capturedFullPath = existing?.fullPath.orEmpty()
        val capturedThumbPath = existing?.thumbPath.orEmpty()
        // remoteReady never goes back to false: once the stored row has it true, an incoming
        // hasFile of false keeps it true.
        val photo = PhotoEntity(
            id = id,
            capId = json.getString("capId"),
            orderId = json.getString("orderId"),
            thumbPath = capturedThumbPath,
            fullPath = capturedFullPath,
            sha256 = json.optString("sha256"),
            sortOrder = json.optInt("sortOrder"),
            remoteReady = json.optBoolean("hasFile") || existing?.remoteReady == true,
            createdAt = json.optLong("createdAt", incomingUpdated),
            updatedAt = incomingUpdated,
            deletedAt = deletedAt,
            rev = json.optLong("rev"),
        )
        db.photos().upsert(photo)
        // Queue a download when the server has the file but no local copy exists.
        val missingOnDisk = capturedFullPath.isBlank() || !File(capturedFullPath).exists()
        if (deletedAt == null && photo.remoteReady && missingOnDisk) {
            db.photoQueue().upsert(PhotoQueueEntity(id, kind = "download"))
        }
    }

    suspend fun applyLedger(json: JSONObject) {
        val id = json.getString("id")
        val customerId = json.getString("customerId")
        // There is no updatedAt check here, so every incoming entry replaces the stored one; a
        // blank orderId is stored as null.
        db.ledger().upsert(LedgerEntryEntity(
            id = id,
            customerId = customerId,
            orderId = json.optString("orderId").takeIf { it.isNotBlank() },
            type = json.optString("type"),
            amountKobo = json.optLong("amountKobo"),
            note = json.optString("note"),
            createdAt = json.optLong("createdAt"),
            updatedAt = json.getLong("updatedAt"),
            deletedAt = millisOrNull(json, "deletedAt"),
            rev = json.optLong("rev"),
        ))
    }

    /** Recompute customer balances + shop summary from local data. */
    suspend fun rebuildBalances() {
        // Customers not returned by activeIds keep their previous balance.
        for (id in db.customers().activeIds()) {
            db.customers().setBalance(id, db.ledger().balanceOf(id))
        }
        // With no stored summary a default entity is used; only the four counters below are
        // recomputed, and other fields keep their stored or default values.
        val summary = db.summary().get() ?: ShopSummaryEntity()
        db.summary().upsert(summary.copy(
            outstandingKobo = db.summary().outstanding(),
            pendingCount = db.summary().pendingCount(),
            totalCompleted = db.summary().completedCount(),
            totalCustomers = db.summary().customerCount(),
        ))
    }
}
