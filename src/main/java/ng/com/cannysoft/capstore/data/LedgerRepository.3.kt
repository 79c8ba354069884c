/*
 * Repository methods that change customers and orders in the local database. Each method runs its
 * body inside write, loads the customer first and returns without any change when the id is
 * unknown. It then saves the updated rows, passes a payload to queue and records a logAction
 * entry, adjusting summary counts where membership changes.
 */
package ng.com.cannysoft.capstore.data

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class LedgerRepository private constructor(
    private val db: AppDatabase,
) {

    /**
     * Fields are trimmed before saving, and the trimmed name is copied into this customer's
     * orders, because each order stores its own customerName.
     */
    suspend fun updateCustomer(id: String, name: String, phone: String, note: String) = write {
        val entity = db.customers().get(id) ?: return@write
        val now = System.currentTimeMillis()
        val updated = entity.copy(
            name = name.trim(),
            phone = phone.trim(),
            note = note.trim(),
            updatedAt = now,
        )
        db.customers().upsert(updated)
        db.orders().renameCustomer(id, updated.name)
        queue("customer", id, customerPayload(updated))
        logAction(id, null, "Customer updated", updated.name, now)
    }

    suspend fun setCustomerPhoto(id: String, bitmap: Bitmap) = write {
        val entity = db.customers().get(id) ?: return@write
        val now = System.currentTimeMillis()
        // The file is named by customer id, so a new photo replaces the previous file; unlike the
        // other updates, no queue call is made.
        val file = File(photoDir("customers"), "$id.jpg")
        FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out) }
        val updated = entity.copy(photoPath = file.absolutePath, updatedAt = now)
        db.customers().upsert(updated)
        logAction(id, null, "Photo saved", updated.name, now)
    }

    suspend fun setCustomerActive(id: String, active: Boolean) = write {
        val entity = db.customers().get(id) ?: return@write
        // Deleted customers and unchanged flags return early, so the count is adjusted only on a
        // real switch; deactivating an already inactive customer changes nothing.
        if (entity.deletedAt != null || entity.active == active) return@write
        val now = System.currentTimeMillis()
        val updated = entity.copy(active = active, updatedAt = now)
        db.customers().upsert(updated)
        queue("customer", id, customerPayload(updated))
        db.summary().adjustCounts(if (active) 1 else -1, 0, 0)
        logAction(id, null, if (active) "Reactivated" else "Deactivated", updated.name, now)
    }

    /**
     * Returns the new order id, or an empty string when the customer id is unknown.
     */
    suspend fun addOrder(customerId: String, label: String, note: String, chargeKobo: Long): String =
        write {
            val customer = db.customers().get(customerId) ?: return@write ""
            val now = System.currentTimeMillis()
            val orderId = UUID.randomUUID().toString()
            // A blank or whitespace-only label becomes "Cap".
            val orderLabel = label.trim().ifEmpty { "Cap" }
            val order = OrderEntity(
                id = orderId,
                customerId = customerId,
                customerName = customer.name,
                label = orderLabel,
                note = note.trim(),
                status = "in_shop",
                createdAt = now,
                updatedAt = now,
            )
            db.orders().upsert(order)
            queue("order", orderId, orderPayload(order))
            db.summary().adjustCounts(0, 1, 0)
            // Each order carries a tracked cap.
            val capId = UUID.randomUUID().toString()
            val cap = CapEntity(capId, orderId, customerId, order.label, 0, now, now)
            db.caps().upsert(cap)
            queue("cap", capId, capPayload(cap))
            // A charge of zero or less records no money entry.
            if (chargeKobo > 0) {
                insertMoney(customerId, orderId, "charge", chargeKobo, "Service charge", now)
            }
            orderId
        }

}
