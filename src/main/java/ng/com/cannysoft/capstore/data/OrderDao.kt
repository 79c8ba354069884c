/*
 * Room queries over the cached orders table, keyed by order id and grouped by customer_id. The
 * shop-scoped queries take the open shop from the meta row 'open_shop_code', so they return no
 * rows until MetaDao has put that key, and switch shops as soon as it changes. Flow and
 * PagingSource results are re-run by Room when the tables they read change, so writers only need
 * upsert, renameCustomer or clearAll.
 */
package ng.com.cannysoft.capstore.data

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Orders cached on the device.
 */
@Dao
interface OrderDao {
    /**
     * Inserts the row, or updates the row with the same primary key.
     */
    @Upsert suspend fun upsert(row: OrderEntity)

    /**
     * The suspend form reads once; observe emits again on every change to orders, and null while
     * the id is absent.
     */
    @Query("SELECT * FROM orders WHERE id = :id") suspend fun get(id: String): OrderEntity?
    @Query("SELECT * FROM orders WHERE id = :id") fun observe(id: String): Flow<OrderEntity?>

    /**
     * A customer's orders, newest first.
     */
    @Query("SELECT * FROM orders WHERE customer_id = :customerId ORDER BY created_at DESC") suspend fun allForCustomer(customerId: String): List<OrderEntity>
    /**
     * The same query as allForCustomer, re-emitted on every change to orders.
     */
    @Query("SELECT * FROM orders WHERE customer_id = :customerId ORDER BY created_at DESC") fun observeForCustomer(customerId: String): Flow<List<OrderEntity>>

    /**
     * A customer's orders, newest first, paged from disk. Same ordering as [allForCustomer].
     */
    @Query("SELECT * FROM orders WHERE customer_id = :customerId ORDER BY created_at DESC") fun forCustomer(customerId: String): PagingSource<Int, OrderEntity>

    /**
     * Counts orders, not caps; capsInShop sums the caps, and COALESCE turns a customer with no
     * orders into 0 rather than null.
     */
    @Query("SELECT COUNT(*) FROM orders WHERE customer_id = :customerId AND remaining_count > 0") suspend fun holdingCount(customerId: String): Int

    /** Caps still held across the customer's orders. */
    @Query("SELECT COALESCE(SUM(remaining_count), 0) FROM orders WHERE customer_id = :customerId")
    suspend fun capsInShop(customerId: String): Int

    /** The customer's oldest order that still holds caps. */
    @Query("SELECT id FROM orders WHERE customer_id = :customerId AND remaining_count > 0 ORDER BY created_at ASC LIMIT 1")
    suspend fun oldestHoldingId(customerId: String): String?

    /** The customer's orders that still hold caps, oldest first. */
    @Query("SELECT * FROM orders WHERE customer_id = :customerId AND remaining_count > 0 ORDER BY created_at ASC")
    suspend fun holdingForCustomer(customerId: String): List<OrderEntity>

    /**
     * The same rows as holdingForCustomer, re-emitted whenever orders change.
     */
    @Query("SELECT * FROM orders WHERE customer_id = :customerId AND remaining_count > 0 ORDER BY created_at ASC") fun observeHoldingForCustomer(customerId: String): Flow<List<OrderEntity>>

    /** Every order row on the device. */
    @Query("SELECT * FROM orders") suspend fun exportAll(): List<OrderEntity>

    /**
     * Orders of any customer whose name or phone contains [q], newest first.
     */
    @Query("SELECT * FROM orders WHERE customer_display_name LIKE '%' || :q || '%' ESCAPE '\\' OR customer_phone LIKE '%' || :q || '%' ESCAPE '\\' ORDER BY created_at DESC") fun search(q: String): PagingSource<Int, OrderEntity>

    /**
     * Orders in the open shop whose customer name, phone or remaining cap ids contain [q].
     */
    @Query(
        "SELECT * FROM orders WHERE shop_code = (SELECT value FROM meta WHERE `key` = 'open_shop_code') " +
        "AND (customer_display_name LIKE '%' || :q || '%' ESCAPE '\\' " +
        "OR customer_phone LIKE '%' || :q || '%' ESCAPE '\\' " +
        "OR remaining_droplet_ids LIKE '%' || :q || '%' ESCAPE '\\') ORDER BY created_at DESC")
    /**
     * Because the query uses ESCAPE '\', a backslash in q makes the next character match
     * literally. Unlike the other shop queries, it also matches cap ids held in
     * remaining_droplet_ids.
     */
    fun searchShop(q: String): Flow<List<OrderEntity>>

    /**
     * Orders in the open shop that still hold caps and match [q], oldest transaction first
     * (the earlier of paid_at and received_at).
     */
    @Query(
        "SELECT * FROM orders WHERE shop_code = (SELECT value FROM meta WHERE `key` = 'open_shop_code') " +
        "AND remaining_count > 0 AND (customer_display_name LIKE '%' || :q || '%' ESCAPE '\\' " +
        "OR customer_phone LIKE '%' || :q || '%' ESCAPE '\\') " +
        "ORDER BY MIN(paid_at, received_at) ASC")
    /**
     * SQLite's two-argument MIN returns NULL if either timestamp is NULL, and NULLs sort first in
     * ascending order.
     */
    fun pending(q: String): PagingSource<Int, OrderEntity>

    /**
     * Sets the display name on every order of the customer.
     */
    @Query("UPDATE orders SET customer_display_name = :name WHERE customer_id = :customerId")
    suspend fun renameCustomer(customerId: String, name: String)

    /**
     * Orders in the open shop that still hold caps and match [q], newest payment first.
     */
    @Query(
        "SELECT * FROM orders WHERE shop_code = (SELECT value FROM meta WHERE `key` = 'open_shop_code') " +
        "AND remaining_count > 0 AND (customer_display_name LIKE '%' || :q || '%' ESCAPE '\\' " +
        "OR customer_phone LIKE '%' || :q || '%' ESCAPE '\\') " +
        "ORDER BY paid_at DESC")
    /**
     * The same filter as pending, ordered by paid_at alone with the newest first.
     */
    fun collected(q: String): PagingSource<Int, OrderEntity>

    /**
     * Orders in the open shop that still hold caps and match [q], oldest transaction first
     * (the earlier of paid_at and received_at), at most 50.
     */
    @Query(
        "SELECT * FROM orders WHERE shop_code = (SELECT value FROM meta WHERE `key` = 'open_shop_code') " +
        "AND remaining_count > 0 AND (customer_display_name LIKE '%' || :q || '%' ESCAPE '\\' " +
        "OR customer_phone LIKE '%' || :q || '%' ESCAPE '\\') " +
        "ORDER BY MIN(paid_at, received_at) ASC LIMIT 50")
    /**
     * Same rows and order as pending, but only the first 50 as a list, for a short preview instead
     * of paging.
     */
    fun previewInShop(q: String): Flow<List<OrderEntity>>

    /** Caps the open shop holds: remaining across its orders, less taken settlements. */
    @Query(
        "SELECT SUM(remaining_count) - (SELECT COUNT(*) FROM taken_settlements) " +
        "FROM orders WHERE shop_code = (SELECT value FROM meta WHERE `key` = 'open_shop_code') " +
        "AND remaining_count > 0")
    /**
     * The count of taken_settlements rows is subtracted without any shop filter. SUM yields NULL
     * when no order qualifies, which makes the whole result null; for example, 12 caps remaining
     * and 3 settlements gives 9.
     */
    fun observeCapsInShop(): Flow<Int?>

    /** Caps collected from the open shop, counting settlements met at or after [since] (epoch ms). */
    @Query(
        "SELECT (SELECT SUM(initial_count) FROM orders WHERE shop_code = (SELECT value FROM meta WHERE `key` = 'open_shop_code')) " +
        "- (SELECT SUM(remaining_count) FROM orders WHERE shop_code = (SELECT value FROM meta WHERE `key` = 'open_shop_code')) " +
        "+ (SELECT SUM(original_initial_count) FROM taken_settlements WHERE met_epoch_ms >= :since)")
    /**
     * Initial minus remaining gives caps already collected, plus the original counts of
     * settlements met since then; for example, 20 - 8 + 5 = 17. If any of the three sums has no
     * rows, the result is null.
     */
    fun observeCapsCollectedSince(since: Long): Flow<Int?>

    /**
     * Removes every order row; the meta and taken_settlements tables are not touched.
     */
    @Query("DELETE FROM orders") suspend fun clearAll()
}
