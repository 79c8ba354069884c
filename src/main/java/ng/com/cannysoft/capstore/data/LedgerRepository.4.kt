/*
 * Changes stored orders and keeps the counts, sync queue and customer timeline in step with each
 * change. Every public method runs inside write(), reloads the order by id and returns early when
 * nothing applies. It then upserts a copy of the order with a fresh timestamp and queues that
 * copy's payload under "order". Where the order's status changes whether caps are here, it moves
 * the summary counts. setOrderStatus and handOver both shift the second and third adjustCounts
 * arguments in the same way.
 */
package ng.com.cannysoft.capstore.data

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import kotlin.io.use

// This file holds part of the LedgerRepository class: the suspending operations that change
// stored orders (status changes, drop-off, hand-over, label and note edits, and deletion). Each one
// runs its database work inside write(). The listed members are declared in other parts:
//
//   private suspend fun recomputeCustomer(customerId: String, now: Long)
//   private suspend fun refreshOutstanding()
//   suspend fun logAction(customerId: String, orderId: String, title: String, detail: String, at: Long)
//   private suspend fun softDeleteOrder(order: OrderEntity, now: Long)
//   suspend fun queue(type: String, id: String, payload: JSONObject)
//   private suspend fun <T> write(block: suspend () -> T): T
//   private fun photoDir(kind: String): File
class LedgerRepository(
    private val db: AppDatabase,
    private val connectivity: ConnectivityMonitor,
    context: Context,
    private val api: ApiClient? = null,
) {

    // --- Order lifecycle ---------------------------------------------------------------------

    /**
     * Mark an order's caps ready or back to processing. Bumps the activity timestamp, queues the
     * order for sync, moves the store counts when the caps' presence changes, and logs to the
     * customer timeline. Collection is handled by [handOver].
     */
    suspend fun setOrderStatus(orderId: String, status: String) = write {
        val order = db.orders().get(orderId) ?: return@write
        // Setting the same status again writes, queues and logs nothing, so repeated taps have no
        // effect.
        if (order.status == status) return@write
        val now = System.currentTimeMillis()
        val updated = order.copy(status = status, updatedAt = now)
        db.orders().upsert(updated)
        queue("order", orderId, orderPayload(updated))
        // The counts change only when capsAreHere gives different answers for the old and new
        // status. The two branches are mirror images, so a change followed by its reverse cancels
        // out.
        val wasHere = capsAreHere(order.status)
        val isHere = capsAreHere(status)
        if (wasHere && !isHere) db.summary().adjustCounts(0, -1, 1)
        else if (!wasHere && isHere) db.summary().adjustCounts(0, 1, -1)
        // Any status other than "ready" is logged with the "Processing" title.
        val title = if (status == "ready") "Marked ready" else "Processing"
        logAction(order.customerId, orderId, title = title, detail = order.label, at = now)
    }

    /**
     * Record caps received from a customer, with an optional charge ([chargeKobo]) and money
     * taken upfront ([depositKobo]).
     */
    suspend fun receiveCaps(
        name: String,
        phone: String,
        capCount: Int,
        label: String,
        note: String,
        depositKobo: Long,
        chargeKobo: Long,
    ): DropOff = write {
        val now = System.currentTimeMillis()
        // The customer is resolved first so the new order can carry its id; name, phone, label and
        // note are stored trimmed.
        val customer = findOrCreateCustomer(name.trim(), phone.trim(), now)
        val order = createOrder(customer.id, capCount, label.trim(), note.trim(), now)
        // A zero or negative charge or deposit is not recorded at all.
        if (chargeKobo > 0) recordCharge(order, chargeKobo, now)
        if (depositKobo > 0) recordPayment(order, depositKobo, now)
        DropOff(customer, order)
    }

    /**
     * Customer's caps were collected. Records who collected them; when someone collected on the
     * customer's behalf and [collectorPhoto] is given, the photo is saved to a local file and the
     * order keeps its path. A no-op unless the caps are still here.
     */
    suspend fun handOver(
        orderId: String,
        collectedBy: String,
        name: String,
        phone: String,
        collectorPhoto: Bitmap? = null,
    ) = write {
        val order = db.orders().get(orderId) ?: return@write
        if (!capsAreHere(order.status)) return@write
        val now = System.currentTimeMillis()
        // A photo is saved only for "behalf" collections that supply a bitmap; every other case
        // stores an empty path.
        val photoPath = if (collectedBy == "behalf" && collectorPhoto != null) {
            // The file is named after the order id, so saving again for the same order overwrites
            // one file at the same path.
            val file = File(photoDir("collectors"), "$orderId.jpg")
            // use closes the stream even if compress throws.
            file.outputStream().use { collectorPhoto.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            file.absolutePath
        } else ""
        // Drop a superseded collector photo if the details were re-entered later.
        if (order.collectorPhotoPath.isNotBlank() && order.collectorPhotoPath != photoPath) {
            File(order.collectorPhotoPath).delete()
        }
        val updated = order.copy(
            status = "collected", collectedAt = now, updatedAt = now,
            collectorName = name.trim(), collectorPhone = phone.trim(),
            collectorPhotoPath = photoPath, collectedBy = collectedBy,
        )
        db.orders().upsert(updated)
        queue("order", orderId, orderPayload(updated))
        db.summary().adjustCounts(0, -1, 1)
    }

    /**
     * Edit an order's label and note, and log a "Details updated" action to the customer
     * timeline. A blank label keeps the current one.
     */
    suspend fun updateOrder(orderId: String, label: String, note: String) = write {
        val order = db.orders().get(orderId) ?: return@write
        val now = System.currentTimeMillis()
        val updated = order.copy(
            label = label.trim().ifEmpty { order.label },
            note = note.trim(), updatedAt = now,
        )
        db.orders().upsert(updated)
        queue("order", orderId, orderPayload(updated))
        logAction(order.customerId, orderId, title = "Details updated", detail = updated.label, at = now)
    }

    /**
     * Soft-delete an order, take it out of the store counts, then recompute the customer's
     * balance and the outstanding totals. Already-deleted orders are left alone.
     */
    suspend fun deleteOrder(orderId: String) = write {
        val order = db.orders().get(orderId) ?: return@write
        // This guard stops a second delete from lowering the counts twice.
        if (order.deletedAt != null) return@write
        val now = System.currentTimeMillis()

        softDeleteOrder(order, now)

        // Take the order out of the count it was sitting in.
        if (capsAreHere(order.status)) {
            db.summary().adjustCounts(0, -1, 0)
        } else {
            db.summary().adjustCounts(0, 0, -1)
        }
        // These run after softDeleteOrder, so they work from the stored deletion.
        recomputeCustomer(order.customerId, now)
        refreshOutstanding()
    }
}
