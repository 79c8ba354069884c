/*
 * Gives screens and sync code one access point to the local AppDatabase. Read methods hand DAO
 * PagingSources and Flows straight through, running any raw search text through likePrefix first.
 * The record views merge four DAO flows into timeline cards, and the summary helpers make sure the
 * single summary row exists before balances are rebuilt. Settings such as the sync cursor and
 * license details are kept as key–value rows through meta and putMeta. Creating a customer runs
 * inside write.
 */
package ng.com.cannysoft.capstore.data

import android.content.Context
import androidx.paging.PagingSource
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.flow.Flow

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
        // The random UUID string serves as the new customer's id and is created here, not by the
        // database.
        val id = UUID.randomUUID().toString()
        db.customers().insert(CustomerEntity(id = id, name = name, phone = phone, note = note))
        // The block's last value is what addCustomer returns, so the caller gets the new id.
        id
    }
}
