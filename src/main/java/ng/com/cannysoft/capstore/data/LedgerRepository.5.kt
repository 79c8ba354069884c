/*
 * Records cap and order changes on the device, each inside a write block. Every method loads the
 * target order or cap, returns early when the row is absent, and stamps all rows with one shared
 * timestamp. It then upserts the rows, queues each one's payload under a kind and id, and logs a
 * timeline entry.
 */
package ng.com.cannysoft.capstore.data

import android.content.Context
import java.util.UUID

/**
 * Local writes, the action timeline and the sync-queue enqueue go through here.
 * Each mutation writes the row(s) and a sync-outbox entry.
 */
class LedgerRepository(private val db: AppDatabase, private val ctx: Context) {

    /** Adds one cap to the order. Returns the new cap id, or "" when the order is missing. */
    suspend fun addCap(orderId: String, label: String): String = write {
        // A missing order makes the whole write block return "" without touching any table.
        val order = db.orders().get(orderId) ?: return@write ""
        val now = System.currentTimeMillis()
        val capId = UUID.randomUUID().toString()
        val cap = CapEntity(capId, orderId, order.customerId, label.trim().ifEmpty { "Cap" },
            db.caps().maxSort(orderId) + 1, now, now)
        db.caps().upsert(cap); queue("cap", capId, capPayload(cap))
        logAction(order.customerId, orderId, "Another cap", cap.label, now)
        capId
    }

    /** Bulk-add: bump capCount + append ONE line item rather than N caps. Returns new cap id (or ""). */
    suspend fun addMoreCaps(orderId: String, count: Int, chargeKobo: Long): String = write {
        val order = db.orders().get(orderId) ?: return@write ""
        val now = System.currentTimeMillis()
        // The count is clamped, so 0 becomes 1 and 100 becomes 40.
        val n = count.coerceIn(1, 40)
        val newCount = order.capCount + n
        // Keep the count-shaped label in sync ("N cap"/"N caps") when the intake didn't
        // set a custom one; a free-text/style intake label is left as-is.
        val newLabel = if (order.label.matches(Regex("^\\d+ caps?$")))
            // For example, "3 caps" plus 2 becomes "5 caps", and "1 cap" matches too; a label such
            // as "Blue caps" fails the pattern and is kept.
            if (newCount == 1) "1 cap" else "$newCount caps" else order.label
        val updated = order.copy(updatedAt = now, capCount = newCount, label = newLabel)
        db.orders().upsert(updated); queue("order", orderId, orderPayload(updated))
        val capId = UUID.randomUUID().toString()
        val itemLabel = if (n == 1) "1 more cap" else "$n more caps"
        val cap = CapEntity(capId, orderId, order.customerId, itemLabel,
            db.caps().maxSort(orderId) + 1, now, now)
        db.caps().upsert(cap); queue("cap", capId, capPayload(cap))
        // A charge of zero or less writes no money row.
        if (chargeKobo > 0) insertMoney(order.customerId, orderId, "charge", chargeKobo, "Service charge", now)
        logAction(order.customerId, orderId, "Another caps", itemLabel, now)
        capId
    }

    suspend fun deleteCap(capId: String) = write {
        val cap = db.caps().get(capId) ?: return@write
        val now = System.currentTimeMillis()
        // Soft-delete the cap's photos first, then the cap itself.
        db.photos().allForCap(capId).forEach { softDeletePhoto(it, now) }
        // The row is kept with deletedAt set, and the same stamped copy is both stored and queued.
        db.caps().upsert(cap.copy(deletedAt = now, updatedAt = now)); queue("cap", capId, capPayload(cap.copy(deletedAt = now, updatedAt = now)))
        logAction(cap.customerId, cap.orderId, "Cap removed", cap.label, now)
    }
}
