/*
 * Turns local customer, order, cap, photo and ledger-entry rows into JSONObjects with one key per
 * column, and reads optional millisecond values back out of JSON. Each builder writes a missing
 * deletedAt as JSONObject.NULL, so that key is always present with an explicit null.
 */
package ng.com.cannysoft.capstore.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.paging.PagingSource
import androidx.room.withTransaction
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.use
import kotlinx.coroutines.flow.Flow
import ng.com.cannysoft.capstore.security.LeaseSnapshot
import org.json.JSONArray
import org.json.JSONObject

/**
 * A plain null passed to org.json put removes the key instead of storing it, so nullable values go
 * through JSONObject.NULL here and in the other builders.
 */
internal fun customerPayload(row: CustomerEntity) = JSONObject()
    .put("id", row.id).put("name", row.name).put("phone", row.phone).put("note", row.note)
    .put("balanceKobo", row.balanceKobo).put("createdAt", row.createdAt)
    .put("updatedAt", row.updatedAt).put("deletedAt", row.deletedAt ?: JSONObject.NULL)
    .put("active", row.active)

internal fun orderPayload(row: OrderEntity) = JSONObject()
    .put("id", row.id).put("customerId", row.customerId).put("customerName", row.customerName)
    .put("label", row.label).put("note", row.note).put("status", row.status)
    .put("capCount", row.capCount).put("collectorName", row.collectorName)
    .put("collectorPhone", row.collectorPhone).put("collectedBy", row.collectedBy)
    .put("collectedAt", row.collectedAt).put("createdAt", row.createdAt)
    .put("updatedAt", row.updatedAt).put("deletedAt", row.deletedAt ?: JSONObject.NULL)

internal fun capPayload(row: CapEntity) = JSONObject()
    .put("id", row.id).put("orderId", row.orderId).put("customerId", row.customerId)
    .put("label", row.label).put("sortOrder", row.sortOrder)
    .put("createdAt", row.createdAt).put("updatedAt", row.updatedAt)
    .put("deletedAt", row.deletedAt ?: JSONObject.NULL)

internal fun photoPayload(row: PhotoEntity) = JSONObject()
    .put("id", row.id).put("capId", row.capId).put("orderId", row.orderId)
    .put("sha256", row.sha256).put("sortOrder", row.sortOrder)
    .put("createdAt", row.createdAt).put("updatedAt", row.updatedAt)
    .put("deletedAt", row.deletedAt ?: JSONObject.NULL)

/** Whether an order in this status still has its caps in the shop. */
private fun capsAreHere(status: String) = status != "collected" && status != "completed"

/**
 * A ledger entry that is not tied to an order still carries "orderId": null, not a missing key.
 */
private fun ledgerPayload(row: LedgerEntryEntity) = JSONObject()
    .put("id", row.id).put("customerId", row.customerId)
    .put("orderId", row.orderId ?: JSONObject.NULL)
    .put("type", row.type).put("amountKobo", row.amountKobo).put("note", row.note)
    .put("createdAt", row.createdAt).put("updatedAt", row.updatedAt)
    .put("deletedAt", row.deletedAt ?: JSONObject.NULL)

/**
 * Returns null both for an absent key and for a JSON null. Otherwise it uses optLong, so
 * {"t":5000} gives 5000, while a value that cannot be read as a number gives 0.
 */
private fun JSONObject.millisOrNull(key: String): Long? =
    if (!has(key) || isNull(key)) null else optLong(key)

/*
 * Gives screens and sync code one access point to the local AppDatabase. Read methods hand DAO
 * PagingSources and Flows straight through, running any raw search text through likePrefix first.
 * The record views merge four DAO flows into timeline cards, and the summary helpers make sure the
 * single summary row exists before balances are rebuilt. Settings such as the sync cursor and
 * license details are kept as key–value rows through meta and putMeta. Creating a customer runs
 * inside write.
 */
class LedgerRepository(
    val db: AppDatabase,
    private val context: Context,
    /** Decides whether local writes are allowed. */
    private val allowWrite: suspend () -> Boolean,
) {

    /**
     * Keys for the key–value rows read by meta and written by putMeta.
     */
    companion object {
        const val KEY_CURSOR = "sync_cursor"
        const val KEY_LAST_SYNC = "last_sync"
        const val KEY_LICENSE_EXPIRES = "license_expires"
        const val KEY_LICENSE_HINT = "license_hint"
        const val KEY_LICENSE_KEY = "license_key"
        const val KEY_LICENSE_KIND = "license_kind"
    }

    // ---------- Live queries ----------

    // Customers
    fun customerPaging(rawQuery: String, active: Boolean = true): PagingSource<Int, CustomerEntity> =
        db.customers().paging(likePrefix(rawQuery), active)
    /**
     * Counts with the same prefix and active filter as customerPaging, so a total can be shown
     * next to the paged list.
     */
    fun observeCustomerCount(rawQuery: String, active: Boolean): Flow<Int> =
        db.customers().observeCount(likePrefix(rawQuery), active)

    // Orders
    /** Pending orders matching the query. */
    fun pendingOrders(rawQuery: String): PagingSource<Int, OrderEntity> =
        db.orders().pending(likePrefix(rawQuery))
    /** "In Shop" customer rows. */
    fun previewInShop(rawQuery: String): Flow<List<InShopCustomer>> =
        db.customers().previewInShop(likePrefix(rawQuery))
    fun observeInShop(rawQuery: String): Flow<List<InShopCustomer>> =
        db.customers().observeInShop(likePrefix(rawQuery))
    /** Oldest holding order id for the customer — empty when nothing is held. */
    suspend fun oldestHoldingId(customerId: String): String =
        db.orders().oldestHoldingId(customerId) ?: ""
    fun searchShop(rawQuery: String): Flow<List<OrderEntity>> =
        db.orders().searchShop(likePrefix(rawQuery))
    /** Total caps currently in the shop. */
    fun observeCapsInShop(): Flow<Int> = db.orders().observeCapsInShop()

    /** Caps collected since Monday 00:00 of the current week. */
    fun observeCapsCollectedThisWeek(): Flow<Int> {
        // Starts from the current local time and moves it to Monday 00:00 of the current week,
        // which becomes the lower bound for collected caps.
        val weekStart = Calendar.getInstance()
        // Set before DAY_OF_WEEK so that Monday is resolved within a Monday-first week. On a
        // Sunday this lands six days back rather than on the next day, as a Sunday-first week
        // would give.
        weekStart.firstDayOfWeek = Calendar.MONDAY
        weekStart.set(Calendar.HOUR_OF_DAY, 0)
        weekStart.set(Calendar.MINUTE, 0)
        weekStart.set(Calendar.SECOND, 0)
        weekStart.set(Calendar.MILLISECOND, 0)
        // Worked case: on Wednesday at 10:00 this gives Monday 00:00 two days earlier, which is
        // not after now, so the guard below leaves it as it is.
        weekStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        // Setting the weekday can land in the future; step back to this week's Monday.
        if (weekStart.timeInMillis > System.currentTimeMillis()) {
            // Moves back exactly one week, keeping the time at 00:00.
            weekStart.add(Calendar.DAY_OF_MONTH, -7)
        }
        return db.orders().observeCapsCollectedSince(weekStart.timeInMillis)
    }

    fun collectedOrders(rawQuery: String): PagingSource<Int, OrderEntity> =
        db.orders().collected(likePrefix(rawQuery))
    fun observeCapPhotos(capId: String): Flow<List<PhotoEntity>> = db.photos().observeForCap(capId)

    /** All-orders search by query prefix. */
    fun searchOrders(rawQuery: String): PagingSource<Int, OrderEntity> = db.orders().search(likePrefix(rawQuery))

    fun customerOrders(customerId: String): PagingSource<Int, OrderEntity> =
        db.orders().forCustomer(customerId)

    fun observeCustomerOrders(customerId: String): Flow<List<OrderEntity>> =
        db.orders().observeForCustomer(customerId)

    fun observeOrderLedger(orderId: String): Flow<List<LedgerEntryEntity>> =
        db.ledger().observeForOrder(orderId)

    // Customers ordered by their oldest holding order.
    fun observeOldestHoldingCustomers(): Flow<List<CustomerEntity>> =
        db.customers().observeOldestHolding()
    // Per-customer holding reads.
    suspend fun holdingCount(customerId: String): Int = db.orders().holdingCount(customerId)
    suspend fun capsInShop(customerId: String): Int = db.orders().capsInShop(customerId)
    /**
     * Runs the same DAO query as oldestHoldingId but keeps null when nothing is held instead of
     * turning it into an empty string.
     */
    suspend fun oldestHoldingOrderId(customerId: String): String? = db.orders().oldestHoldingId(customerId)
    /**
     * One-shot snapshot of the holding orders; observeHoldingOrders gives the same rows as a flow
     * that emits again after each change.
     */
    suspend fun holdingOrders(customerId: String): List<OrderEntity> = db.orders().holdingForCustomer(customerId)
    fun observeHoldingOrders(customerId: String): Flow<List<OrderEntity>> = db.orders().observeHoldingForCustomer(customerId)

    fun customerLedger(customerId: String): PagingSource<Int, LedgerEntryEntity> =
        db.ledger().forCustomer(customerId)

    fun observeCustomerLedger(customerId: String): Flow<List<LedgerEntryEntity>> =
        db.ledger().observeForCustomer(customerId)

    // ---- Unified record: events as timeline cards ----

    /** Customer's full record as timeline cards, combined from orders, photos,
     *  ledger entries and activities. */
    fun observeCustomerRecord(customerId: String): Flow<List<ShopRecord>> =
        kotlinx.coroutines.flow.combine(
            db.orders().observeForCustomer(customerId),
            db.photos().observeForCustomer(customerId),
            db.ledger().observeForCustomer(customerId),
            db.activities().observeForCustomer(customerId),
        ) { orders, photos, ledger, extras -> buildRecord(orders, photos, ledger, extras) }

    /** Order-scoped record. */
    fun observeOrderRecord(orderId: String, customerId: String): Flow<List<ShopRecord>> =
        kotlinx.coroutines.flow.combine(
            db.orders().observe(orderId),
            db.photos().observeForOrder(orderId),
            db.ledger().observeForOrder(orderId),
            db.activities().observeForOrder(orderId, customerId),
        ) { order, photos, ledger, extras -> buildRecord(listOfNotNull(order), photos, ledger, extras) }

    /** Makes sure the summary row exists, then rebuilds the balances. */
    suspend fun refreshSummary() {
        // Must come first, so the summary row is present when the balances are rebuilt.
        ensureSummary()
        rebuildBalances()
    }

    fun observeSummary(): Flow<ShopSummaryEntity?> = db.summary().observe()
    fun observeCustomer(id: String): Flow<CustomerEntity?> = db.customers().observe(id)
    fun observeOrder(id: String): Flow<OrderEntity?> = db.orders().observe(id)

    suspend fun getOrder(id: String): OrderEntity? = db.orders().get(id)
    fun observeCaps(orderId: String): Flow<List<CapEntity>> = db.caps().observeForOrder(orderId)
    fun observePhotos(orderId: String): Flow<List<PhotoEntity>> = db.photos().observeForOrder(orderId)
    fun observeOutboxCount(): Flow<Int> = db.outbox().observeCount()
    fun observePhotoQueueCount(): Flow<Int> = db.photoQueue().observeCount()

    /**
     * Suspend one-shot search that returns a list directly, for lookups that need no paging or
     * live updates.
     */
    suspend fun searchCustomers(rawQuery: String): List<CustomerEntity> =
        db.customers().searchTop(likePrefix(rawQuery))

    suspend fun getCustomer(id: String): CustomerEntity? = db.customers().get(id)

    suspend fun meta(key: String): String? = db.meta().get(key)
    suspend fun putMeta(key: String, value: String) {
        // Writes a MetaEntity under the key, using the DAO's put for that key.
        db.meta().put(MetaEntity(key, value))
    }

    suspend fun ensureSummary() {
        // Inserts a default ShopSummaryEntity only when no row is found, so later calls leave
        // existing totals alone.
        if (db.summary().get() == null) db.summary().upsert(ShopSummaryEntity())
    }

    // ---------- Customers ----------

    suspend fun addCustomer(name: String, phone: String, note: String): String = write {
        addCustomerRecord(name, phone, note)
    }

    /*
     * Repository methods that change customers and orders in the local database. Each method runs its
     * body inside write, loads the customer first and returns without any change when the id is
     * unknown. It then saves the updated rows, passes a payload to queue and records a logAction
     * entry, adjusting summary counts where membership changes.
     */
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

    /*
     * Changes stored orders and keeps the counts, sync queue and customer timeline in step with each
     * change. Every public method runs inside write(), reloads the order by id and returns early when
     * nothing applies. It then upserts a copy of the order with a fresh timestamp and queues that
     * copy's payload under "order". Where the order's status changes whether caps are here, it moves
     * the summary counts. setOrderStatus and handOver both shift the second and third adjustCounts
     * arguments in the same way.
     */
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

    /*
     * Records cap and order changes on the device, each inside a write block. Every method loads the
     * target order or cap, returns early when the row is absent, and stamps all rows with one shared
     * timestamp. It then upserts the rows, queues each one's payload under a kind and id, and logs a
     * timeline entry.
     */
    /*
     * Local writes, the action timeline and the sync-queue enqueue go through here.
     * Each mutation writes the row(s) and a sync-outbox entry.
     */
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

    /*
     * Records cap photos and money lines, storing each change locally and handing it to queue with a
     * kind, an id and a JSON payload. The ledger methods run inside write and follow one order: upsert
     * the entry, queue it, recompute the customer, refresh outstanding, then log, all with a single
     * timestamp. Photo capture scales its files before opening the transaction, so image work stays
     * outside it. Removals set deletedAt and keep the row.
     */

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
        // writeScaled returns the SHA-256 of the file it wrote, kept as the photo's hash.
        val hash = writeScaled(source, fullFile, maxEdge = 1600, quality = 80)
        writeScaled(source, thumbFile, maxEdge = 320, quality = 75)
        // The source is removed before the database write, so from here only the scaled copies
        // exist on disk.
        source.delete()

        val now = System.currentTimeMillis()
        // The photo row, its queue item and its upload entry commit together, so none is stored
        // without the others.
        db.withTransaction { saveCapturedPhoto(photoId, capId, cap, thumbFile, fullFile, hash, now) }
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

    suspend fun addMoney(customerId: String, orderId: String?, type: String, amountKobo: Long, note: String) =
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

    /*
     * Keeps the ledger in a Room database and moves data between it and sync. Local edits write rows,
     * queue an outbox payload and log an activity entry. Pulled changes are merged back by timestamp.
     * The outbox and the photo queue are worked in batches: callers take a batch, act on it, then
     * delete or bump the entries. The sync cursor and license rows live in the same database.
     */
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
    suspend fun cursor(): Long = db.meta().get(KEY_CURSOR)?.toLongOrNull() ?: 0L

    suspend fun setCursor(value: Long) = db.meta().put(MetaEntity(KEY_CURSOR, value.toString()))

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
        db.photos().upsert(photo.copy(remoteReady = true))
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
                remoteReady = true,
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
    suspend fun applyPull(changes: JSONObject) = db.withTransaction { applyPullChanges(changes) }

    /** Copies the license fields of the lease into a LeaseSnapshot. */
    fun toSnapshot(row: LicenseEntity): LeaseSnapshot = LeaseSnapshot(
        trustedElapsedMs = row.trustedElapsedMs,
        issuedTrustedMs = row.issuedTrustedMs,
        leaseDurationMs = row.leaseDurationMs,
        wallHighWaterMs = row.wallHighWaterMs,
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

    /*
     * Merges JSON records into the local database, with one apply method per record kind that builds
     * an entity and upserts it by id. Orders and caps skip the write when the stored row has a newer
     * updatedAt, so replaying an older record changes nothing. Photos skip it only when that newer row
     * is also not deleted, and ledger entries are always overwritten. Local file paths are carried
     * over from the stored row rather than read from the JSON. rebuildBalances recomputes totals from
     * whatever is stored, so it reflects only the records applied before it runs.
     */

    suspend fun applyOrder(json: JSONObject) {
        val id = json.getString("id")
        val existing = db.orders().get(id)
        val updatedAt = json.getLong("updatedAt")
        // A strictly newer stored row wins and equal timestamps overwrite: stored 101 with
        // incoming 100 returns, while stored 100 with incoming 100 writes.
        if (existing != null && existing.updatedAt > updatedAt) return
        // capCount is clamped so a missing or 0 value becomes 1; collectorPhotoPath comes from the
        // stored row, or is empty for a new order. A customer stored here gives the order its name.
        val customerId = json.getString("customerId")
        db.orders().upsert(OrderEntity(
            id = id,
            customerId = customerId,
            customerName = db.customers().get(customerId)?.name ?: json.optString("customerName"),
            label = json.optString("label"),
            note = json.optString("note"),
            status = json.optString("status", "in_shop"),
            createdAt = json.optLong("createdAt", updatedAt),
            updatedAt = updatedAt,
            deletedAt = json.millisOrNull("deletedAt"),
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
            deletedAt = json.millisOrNull("deletedAt"),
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
        val deletedAt = json.millisOrNull("deletedAt")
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
        // null or blank orderId is stored as null.
        db.ledger().upsert(LedgerEntryEntity(
            id = id,
            customerId = customerId,
            orderId = if (json.isNull("orderId")) null else json.optString("orderId").ifBlank { null },
            type = json.optString("type"),
            amountKobo = json.optLong("amountKobo"),
            note = json.optString("note"),
            createdAt = json.optLong("createdAt"),
            updatedAt = json.getLong("updatedAt"),
            deletedAt = json.millisOrNull("deletedAt"),
            rev = json.optLong("rev"),
        ))
    }

    /** Recompute customer balances + shop summary from local data. */
    suspend fun rebuildBalances() {
        // Customers not returned by activeIds keep their previous balance.
        for (id in db.customers().activeIds()) {
            db.customers().setBalance(id, ledgerBalance(id))
        }
        // With no stored summary a default entity is used; only the four counters below are
        // recomputed, and other fields keep their stored or default values.
        val summary = db.summary().get() ?: ShopSummaryEntity()
        db.summary().upsert(summary.copy(
            outstandingKobo = db.summary().outstanding(),
            pendingOrders = db.summary().pendingCount() ?: 0,
            completedOrders = db.summary().completedCount() ?: 0,
            customerCount = db.summary().customerCount() ?: 0,
        ))
    }

    /*
     * Records money movements and activity for customers and builds a timeline from stored rows.
     * insertMoney writes a ledger row and passes it to queue under "ledger", then refreshes the
     * customer's cached balance and the shop-wide outstanding figure. buildRecord merges orders,
     * photos, ledger entries and activity rows into one newest-first ShopRecord list.
     */

    // ---- ledger & activity -------------------------------------------------------------
    suspend fun insertMoney(customerId: String, orderId: String?, type: String, amountKobo: Long, note: String, now: Long) {
        val id = UUID.randomUUID().toString()
        val e = LedgerEntryEntity(id, customerId, orderId, type, amountKobo, note, now, now)
        db.ledger().upsert(e); queue("ledger", id, ledgerPayload(e))
        // The balance is recomputed after the upsert so that the ledger read sees the new row, and the
        // outstanding total is refreshed last.
        recomputeCustomer(customerId, now); refreshOutstanding()
    }

    // Derived balance from the ledger.
    private suspend fun recomputeCustomer(customerId: String, now: Long) {
        // The balance is read from the ledger instead of being adjusted in place, so repeating the
        // call gives the same value.
        val bal = ledgerBalance(customerId)
        db.customers().setBalance(customerId, bal)
    }

    /** What the customer owes: charges less deposits and payments, over the live ledger lines. */
    private suspend fun ledgerBalance(customerId: String): Long = db.ledger().liveForCustomer(customerId)
        .sumOf { if (it.type == "deposit" || it.type == "payment") -it.amountKobo else it.amountKobo }

    private suspend fun refreshOutstanding() {
        // The current outstanding total is read and written back, caching it in the summary.
        db.summary().setOutstanding(db.summary().outstanding())
    }

    suspend fun logAction(customerId: String, orderId: String?, title: String, detail: String, at: Long) {
        db.activities().upsert(ActivityEntity(UUID.randomUUID().toString(), customerId, orderId, title, detail, at))
    }

    // ---- the derived shop record list --------------------------------------------------
    private fun buildRecord(
        orders: List<OrderEntity>,
        photos: List<PhotoEntity>,
        ledger: List<LedgerEntryEntity>,
        extras: List<ActivityEntity>,
    ): List<ShopRecord> {
        // The capacity allows two events per order, one for received and one for collected.
        val events = ArrayList<ShopRecord>(orders.size * 2 + photos.size + ledger.size + extras.size)

        orders.forEach { o ->
            events += ShopRecord("received-${o.id}", o.createdAt,
                "Caps received",
                "${o.capCount} cap${if (o.capCount == 1) "" else "s"} · ${o.label}", "")
            if (!capsAreHere(o.status)) {
                val collected = "${o.capCount} cap${if (o.capCount == 1) "" else "s"}"
                val cap = o.label.trim()
                val who = if (o.collectedBy == "behalf" && o.collectorName.isNotBlank()) "Collected by ${o.collectorName}" else null
                // The label is dropped when it is blank or equals the count text, ignoring case,
                // so capCount 1 with label "1 cap" gives just "1 cap".
                val detail = listOf(collected, cap.takeIf { it.isNotBlank() && !it.equals(collected, true) }, who)
                    .filterNotNull()
                    .joinToString(" · ")
                // A collectedAt of zero or less counts as unset, so updatedAt dates the event
                // instead.
                val collectedAt = o.collectedAt.takeIf { it > 0L } ?: o.updatedAt
                events += ShopRecord("collected-${o.id}", collectedAt, "Collected", detail, "")
            }
        }
        // Each order gets one Photos event, dated by its earliest photo.
        photos.groupBy { it.orderId }.forEach { (orderId, group) ->
            if (group.isNotEmpty()) events += ShopRecord("photos-$orderId", group.minOf { it.createdAt },
                "Photos", "${group.size} ${if (group.size == 1) "photo" else "photos"}", "")
        }

        ledger.forEach { l ->
            val isCharge = l.type == "charge"
            events += ShopRecord("money-${l.id}", l.createdAt,
                if (l.type == "payment" || l.type == "deposit") "Deposit" else "Service charge",
                l.note.takeIf { it != "Wash" && it != "Wash charge" && it != "Service charge" } ?: "",
                if (isCharge) "" else "in",
                l.amountKobo,
                l.id)
        }
        extras.forEach { a -> events += ShopRecord(a.id, a.createdAt, a.title, a.detail, "") }

        // The sort is stable, so events with equal times keep their build order.
        return events.sortedByDescending { it.at }
    }

    /*
     * Keeps the phone's local ledger and tombstones orders rather than removing rows. Writes must go
     * through the write gate, which throws ShopClosedException when allowWrite returns false and
     * otherwise runs the block in one Room transaction. Deleting an order cascades in order: each
     * cap's photos, the cap, the ledger entries, then the order. Each row is copied with updatedAt and
     * deletedAt set to now and handed to queue. Photo and collector files are deleted from disk along
     * the way.
     */
    /*
     * Repository over the local ledger. Writes go through write, which checks that this phone may
     * write and runs the block inside one Room transaction.
     */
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
        db.outbox().insert(OutboxEntity(entityType = type, entityId = id, op = "upsert",
            payload = payload.toString(), createdAt = System.currentTimeMillis()))
    }

    internal suspend fun <T> write(block: suspend () -> T): T {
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

    // ---------------- Backup / restore
    suspend fun exportBackup(output: OutputStream) {
        val customers = db.customers().exportAll()
        val orders = db.orders().exportAll()
        val caps = db.caps().exportAll()
        val photos = db.photos().exportAll()
        val ledger = db.ledger().exportAll()
        val activities = db.activities().exportAll()
        val root = JSONObject().put("version", 1)
            .put("customers", JSONArray().also { a -> customers.forEach { a.put(customerBackup(it)) } })
            .put("orders", JSONArray().also { a -> orders.forEach { a.put(orderBackup(it)) } })
            .put("caps", JSONArray().also { a -> caps.forEach { a.put(capBackup(it)) } })
            .put("photos", JSONArray().also { a -> photos.forEach { a.put(photoBackup(it)) } })
            .put("ledger", JSONArray().also { a -> ledger.forEach { a.put(ledgerBackup(it)) } })
            .put("activities", JSONArray().also { a -> activities.forEach { a.put(activityBackup(it)) } })
        ZipOutputStream(output).use { zip ->
            zip.putNextEntry(ZipEntry("backup.json"))
            zip.write(root.toString().toByteArray())
            zip.closeEntry()
            customers.forEach { c -> addZipFile(zip, c.photoPath, "files/customers/${c.id}.jpg") }
            orders.forEach { o -> addZipFile(zip, o.collectorPhotoPath, "files/collectors/${o.id}.jpg") }
            photos.forEach { p ->
                addZipFile(zip, p.fullPath, "files/full/${p.id}.jpg")
                addZipFile(zip, p.thumbPath, "files/thumb/${p.id}.jpg")
            }
        }
    }

    suspend fun importBackup(input: InputStream, replace: Boolean) {
        var json = ""
        val files = HashMap<String, ByteArray>()
        ZipInputStream(input).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val bytes = zip.readBytes()
                if (entry.name == "backup.json") json = String(bytes) else files[entry.name] = bytes
                entry = zip.nextEntry
            }
        }
        if (json.isBlank()) throw ShopClosedException("That file is not a Cap Store backup.")
        val root = JSONObject(json)
        if (root.optInt("version") != 1) throw ShopClosedException("That backup is from a newer Cap Store.")
        val customers = root.getJSONArray("customers")
        val orders = root.getJSONArray("orders")
        val caps = root.getJSONArray("caps")
        val photos = root.getJSONArray("photos")
        val ledger = root.getJSONArray("ledger")
        val activities = root.getJSONArray("activities")
        db.withTransaction {
            if (replace) {
                db.ledger().clearAll(); db.activities().clearAll(); db.photos().clearAll()
                db.caps().clearAll(); db.orders().clearAll(); db.customers().clearAll()
            }
            for (i in 0 until customers.length()) {
                val c = customers.getJSONObject(i)
                val photoPath = files["files/customers/${c.getString("id")}.jpg"]
                    ?.let { writeBackupFile("customers", c.getString("id"), it) }.orEmpty()
                db.customers().upsert(customerFromBackup(c, photoPath))
            }
            for (i in 0 until orders.length()) {
                val o = orders.getJSONObject(i)
                val photoPath = files["files/collectors/${o.getString("id")}.jpg"]
                    ?.let { writeBackupFile("collectors", o.getString("id"), it) }.orEmpty()
                db.orders().upsert(orderFromBackup(o, photoPath))
            }
            for (i in 0 until caps.length()) db.caps().upsert(capFromBackup(caps.getJSONObject(i)))
            for (i in 0 until photos.length()) {
                val p = photos.getJSONObject(i)
                val id = p.getString("id")
                val fullPath = files["files/full/$id.jpg"]?.let { writeBackupFile("full", id, it) }
                    ?: File(p.optString("fullPath")).absolutePath
                val thumbPath = files["files/thumb/$id.jpg"]?.let { writeBackupFile("thumb", id, it) }
                    ?: File(p.optString("thumbPath")).absolutePath
                db.photos().upsert(photoFromBackup(p, fullPath, thumbPath))
            }
            for (i in 0 until ledger.length()) db.ledger().upsert(ledgerFromBackup(ledger.getJSONObject(i)))
            for (i in 0 until activities.length()) db.activities().upsert(activityFromBackup(activities.getJSONObject(i)))
        }
        // After a replace restore, delete photo files that no restored row refers to.
        if (replace) {
            val referenced = HashSet<String>()
            for (i in 0 until customers.length())
                referenced += "customers/${customers.getJSONObject(i).getString("id")}.jpg"
            for (i in 0 until orders.length())
                referenced += "collectors/${orders.getJSONObject(i).getString("id")}.jpg"
            for (i in 0 until photos.length()) {
                val id = photos.getJSONObject(i).getString("id")
                referenced += "full/$id.jpg"; referenced += "thumb/$id.jpg"
            }
            for (kind in listOf("customers", "collectors", "full", "thumb")) {
                photoDir(kind).listFiles()?.forEach { f ->
                    if ("$kind/${f.name}" !in referenced) f.delete()
                }
            }
        }
        refreshSummary()
    }

    private fun addZipFile(zip: ZipOutputStream, path: String, entryName: String) {
        if (path.isBlank()) return
        val file = File(path)
        if (!file.exists()) return
        zip.putNextEntry(ZipEntry(entryName))
        file.inputStream().use { it.copyTo(zip) }
        zip.closeEntry()
    }

    internal fun writeBackupFile(kind: String, id: String, bytes: ByteArray): String {
        val dir = photoDir(kind)
        val file = File(dir, "$id.jpg")
        if (file.canonicalFile.parentFile != dir.canonicalFile) {
            throw ShopClosedException("That file is not a Cap Store backup.")
        }
        file.writeBytes(bytes)
        return file.absolutePath
    }

    private fun photoDir(kind: String) = File(context.filesDir, "photos/$kind").apply { mkdirs() }

    // Writes a scaled JPEG to dest and returns the SHA-256 hex digest of the written file.
    private fun writeScaled(source: File, dest: File, maxEdge: Int, quality: Int): String {
        val bitmap = decodeScaled(source, maxEdge)
        dest.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        bitmap.recycle()
        return MessageDigest.getInstance("SHA-256").digest(dest.readBytes())
            .joinToString("") { "%02x".format(it) }
    }

    // Decodes with a power-of-two sample size, then scales so the longer edge is at most maxEdge.
    private fun decodeScaled(source: File, maxEdge: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        var sample = 1
        while (bounds.outWidth / sample > maxEdge * 2 || bounds.outHeight / sample > maxEdge * 2) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = BitmapFactory.decodeFile(source.absolutePath, options)
            ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val longest = maxOf(decoded.width, decoded.height).coerceAtLeast(1)
        if (longest <= maxEdge) return decoded
        val scale = maxEdge.toFloat() / longest
        val scaled = Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).toInt().coerceAtLeast(1),
            (decoded.height * scale).toInt().coerceAtLeast(1),
            true
        )
        if (scaled !== decoded) decoded.recycle()
        return scaled
    }

    private fun customerBackup(row: CustomerEntity) = JSONObject()
        .put("id", row.id).put("name", row.name).put("phone", row.phone).put("note", row.note)
        .put("balanceKobo", row.balanceKobo).put("createdAt", row.createdAt)
        .put("updatedAt", row.updatedAt).put("deletedAt", row.deletedAt ?: JSONObject.NULL).put("active", row.active)

    internal fun customerFromBackup(item: JSONObject, photoPath: String) = CustomerEntity(
        item.getString("id"), item.optString("name"), item.optString("phone"), item.optString("note"),
        item.optLong("balanceKobo"), item.optLong("createdAt"), item.optLong("updatedAt"),
        if (item.isNull("deletedAt")) null else item.optLong("deletedAt"),
        active = item.optBoolean("active", true), photoPath = photoPath
    )

    private fun orderBackup(row: OrderEntity) = JSONObject()
        .put("id", row.id).put("customerId", row.customerId).put("customerName", row.customerName)
        .put("label", row.label).put("note", row.note).put("status", row.status)
        .put("createdAt", row.createdAt).put("updatedAt", row.updatedAt)
        .put("deletedAt", row.deletedAt ?: JSONObject.NULL)
        .put("capCount", row.capCount)
        .put("collectorName", row.collectorName).put("collectorPhone", row.collectorPhone)
        .put("collectedBy", row.collectedBy).put("collectedAt", row.collectedAt)

    /*
     * Converts data rows to and from `org.json` objects for backup and restore. The private `*Backup`
     * methods write one flat `JSONObject` per row. The internal `*FromBackup` methods read such
     * objects back into entities. A nullable timestamp or order id is written as `JSONObject.NULL` and
     * read back through an `isNull` check, so null survives the round trip. File paths are never read
     * from the JSON: callers of the restore methods pass them in.
     */
    // Helpers that convert caps, photos, ledger entries and activities to JSON backup objects,
    // and orders, caps, photos, ledger entries and activities back from them.
    /**
     * Only `id` is required, because `getString` throws `JSONException` when it is absent. Every
     * other field falls back to the `opt*` default (empty text or 0), except `capCount`, which
     * defaults to 1. An entry without `capCount` therefore restores as a one-cap order. The
     * collector photo path comes from the caller, not from the JSON.
     */
    internal fun orderFromBackup(item: JSONObject, collectorPhotoPath: String = ""): OrderEntity {
        return OrderEntity(
            id = item.getString("id"),
            customerId = item.optString("customerId"),
            customerName = item.optString("customerName"),
            label = item.optString("label"),
            note = item.optString("note"),
            status = item.optString("status"),
            createdAt = item.optLong("createdAt"),
            updatedAt = item.optLong("updatedAt"),
            deletedAt = if (item.isNull("deletedAt")) null else item.optLong("deletedAt"),
            capCount = item.optInt("capCount", 1),
            collectorName = item.optString("collectorName"),
            collectorPhone = item.optString("collectorPhone"),
            collectorPhotoPath = collectorPhotoPath,
            collectedBy = item.optString("collectedBy"),
            collectedAt = item.optLong("collectedAt")
        )
    }

    /**
     * A null `deletedAt` is written as `JSONObject.NULL`, so the key is always present. When
     * reading, `isNull` returns true both for that value and for a missing key. Either case
     * restores as null rather than 0.
     */
    private fun capBackup(row: CapEntity): JSONObject {
        return JSONObject()
            .put("id", row.id)
            .put("orderId", row.orderId)
            .put("customerId", row.customerId)
            .put("label", row.label)
            .put("sortOrder", row.sortOrder)
            .put("createdAt", row.createdAt)
            .put("updatedAt", row.updatedAt)
            .put("deletedAt", row.deletedAt ?: JSONObject.NULL)
    }

    /**
     * Reverses `capBackup`. For example, `{"id":"c1","deletedAt":null}` restores with empty
     * `orderId` and `label`, `sortOrder` 0, timestamps 0 and `deletedAt` null.
     */
    internal fun capFromBackup(item: JSONObject): CapEntity {
        return CapEntity(
            id = item.getString("id"),
            orderId = item.optString("orderId"),
            customerId = item.optString("customerId"),
            label = item.optString("label"),
            sortOrder = item.optInt("sortOrder"),
            createdAt = item.optLong("createdAt"),
            updatedAt = item.optLong("updatedAt"),
            deletedAt = if (item.isNull("deletedAt")) null else item.optLong("deletedAt")
        )
    }

    /**
     * Stores the image's `sha256` but neither file path. `photoFromBackup` takes the paths as
     * arguments instead.
     */
    private fun photoBackup(row: PhotoEntity): JSONObject {
        return JSONObject()
            .put("id", row.id)
            .put("capId", row.capId)
            .put("orderId", row.orderId)
            .put("sha256", row.sha256)
            .put("sortOrder", row.sortOrder)
            .put("createdAt", row.createdAt)
            .put("updatedAt", row.updatedAt)
            .put("deletedAt", row.deletedAt ?: JSONObject.NULL)
    }

    /**
     * `remoteReady` is always false for a restored row. Every other field except the two paths
     * comes from the JSON.
     */
    internal fun photoFromBackup(item: JSONObject, fullPath: String, thumbPath: String): PhotoEntity {
        return PhotoEntity(
            id = item.getString("id"),
            capId = item.optString("capId"),
            orderId = item.optString("orderId"),
            thumbPath = thumbPath,
            fullPath = fullPath,
            sha256 = item.optString("sha256"),
            sortOrder = item.optInt("sortOrder"),
            remoteReady = false,
            createdAt = item.optLong("createdAt"),
            updatedAt = item.optLong("updatedAt"),
            deletedAt = if (item.isNull("deletedAt")) null else item.optLong("deletedAt")
        )
    }

    /**
     * `amountKobo` is written as a Long. A null `orderId` or `deletedAt` becomes
     * `JSONObject.NULL`, which `ledgerFromBackup` turns back into null.
     */
    private fun ledgerBackup(row: LedgerEntryEntity): JSONObject {
        return JSONObject()
            .put("id", row.id)
            .put("customerId", row.customerId)
            .put("orderId", row.orderId ?: JSONObject.NULL)
            .put("type", row.type)
            .put("amountKobo", row.amountKobo)
            .put("note", row.note)
            .put("createdAt", row.createdAt)
            .put("updatedAt", row.updatedAt)
            .put("deletedAt", row.deletedAt ?: JSONObject.NULL)
    }

    /**
     * A null, missing or blank `orderId` all restore as null. For example, `"orderId":""` gives
     * null and `"orderId":"o7"` gives `"o7"`. A missing `amountKobo` reads as 0.
     */
    internal fun ledgerFromBackup(item: JSONObject): LedgerEntryEntity {
        return LedgerEntryEntity(
            id = item.getString("id"),
            customerId = item.optString("customerId"),
            orderId = if (item.isNull("orderId")) null else item.optString("orderId").ifBlank { null },
            type = item.optString("type"),
            amountKobo = item.optLong("amountKobo"),
            note = item.optString("note"),
            createdAt = item.optLong("createdAt"),
            updatedAt = item.optLong("updatedAt"),
            deletedAt = if (item.isNull("deletedAt")) null else item.optLong("deletedAt")
        )
    }

    /**
     * An activity carries only `createdAt`, with no update or deletion time. `activityFromBackup`
     * reads the same six keys.
     */
    private fun activityBackup(row: ActivityEntity): JSONObject {
        return JSONObject()
            .put("id", row.id)
            .put("customerId", row.customerId)
            .put("orderId", row.orderId ?: JSONObject.NULL)
            .put("title", row.title)
            .put("detail", row.detail)
            .put("createdAt", row.createdAt)
    }

    /**
     * Normalizes `orderId` the same way as `ledgerFromBackup`: a JSON null, a missing key or a
     * blank string becomes null.
     */
    internal fun activityFromBackup(item: JSONObject): ActivityEntity {
        return ActivityEntity(
            id = item.getString("id"),
            customerId = item.optString("customerId"),
            orderId = if (item.isNull("orderId")) null else item.optString("orderId").ifBlank { null },
            title = item.optString("title"),
            detail = item.optString("detail"),
            createdAt = item.optLong("createdAt")
        )
    }
}
