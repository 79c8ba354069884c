/*
 * Room queries over the cached orders table, keyed by order id and grouped by customerId. An
 * order's caps are in the shop while its status is neither collected nor completed, and the live
 * lists leave out soft-deleted orders. Flow and PagingSource results are re-run by Room when the
 * tables they read change, so writers only need upsert, renameCustomer or clearAll.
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
     * A customer's live orders, newest first.
     */
    @Query("SELECT * FROM orders WHERE customerId = :customerId AND deletedAt IS NULL ORDER BY createdAt DESC") suspend fun allForCustomer(customerId: String): List<OrderEntity>
    /**
     * The same query as allForCustomer, re-emitted on every change to orders.
     */
    @Query("SELECT * FROM orders WHERE customerId = :customerId AND deletedAt IS NULL ORDER BY createdAt DESC") fun observeForCustomer(customerId: String): Flow<List<OrderEntity>>

    /**
     * A customer's orders, newest first, paged from disk. Same ordering as [allForCustomer].
     */
    @Query("SELECT * FROM orders WHERE customerId = :customerId AND deletedAt IS NULL ORDER BY createdAt DESC") fun forCustomer(customerId: String): PagingSource<Int, OrderEntity>

    /**
     * Counts orders, not caps; capsInShop sums the caps, and COALESCE turns a customer with no
     * orders into 0 rather than null.
     */
    @Query("SELECT COUNT(*) FROM orders WHERE customerId = :customerId AND status NOT IN ('collected', 'completed') AND deletedAt IS NULL") suspend fun holdingCount(customerId: String): Int

    /** Caps still held across the customer's orders. */
    @Query("SELECT COALESCE(SUM(capCount), 0) FROM orders WHERE customerId = :customerId AND status NOT IN ('collected', 'completed') AND deletedAt IS NULL")
    suspend fun capsInShop(customerId: String): Int

    /** The customer's oldest order that still holds caps. */
    @Query("SELECT id FROM orders WHERE customerId = :customerId AND status NOT IN ('collected', 'completed') AND deletedAt IS NULL ORDER BY createdAt ASC LIMIT 1")
    suspend fun oldestHoldingId(customerId: String): String?

    /** The customer's orders that still hold caps, oldest first. */
    @Query("SELECT * FROM orders WHERE customerId = :customerId AND status NOT IN ('collected', 'completed') AND deletedAt IS NULL ORDER BY createdAt ASC")
    suspend fun holdingForCustomer(customerId: String): List<OrderEntity>

    /**
     * The same rows as holdingForCustomer, re-emitted whenever orders change.
     */
    @Query("SELECT * FROM orders WHERE customerId = :customerId AND status NOT IN ('collected', 'completed') AND deletedAt IS NULL ORDER BY createdAt ASC") fun observeHoldingForCustomer(customerId: String): Flow<List<OrderEntity>>

    /** Every order row on the device. */
    @Query("SELECT * FROM orders") suspend fun exportAll(): List<OrderEntity>

    /**
     * Orders of any customer whose name or phone contains [q], newest first.
     */
    @Query("SELECT * FROM orders WHERE deletedAt IS NULL AND (customerName LIKE '%' || :q || '%' ESCAPE '\\' OR customerId IN (SELECT id FROM customers WHERE phone LIKE '%' || :q || '%' ESCAPE '\\')) ORDER BY createdAt DESC") fun search(q: String): PagingSource<Int, OrderEntity>

    /**
     * Orders whose caps are in the shop and whose customer name, phone or live cap ids contain [q].
     */
    @Query(
        "SELECT * FROM orders WHERE status NOT IN ('collected', 'completed') AND deletedAt IS NULL " +
        "AND (customerName LIKE '%' || :q || '%' ESCAPE '\\' " +
        "OR customerId IN (SELECT id FROM customers WHERE phone LIKE '%' || :q || '%' ESCAPE '\\') " +
        "OR id IN (SELECT orderId FROM caps WHERE deletedAt IS NULL AND id LIKE '%' || :q || '%' ESCAPE '\\')) ORDER BY createdAt DESC")
    /**
     * Because the query uses ESCAPE '\', a backslash in q makes the next character match
     * literally. Unlike the other shop queries, it also matches the ids of the order's caps.
     */
    fun searchShop(q: String): Flow<List<OrderEntity>>

    /**
     * Orders whose caps are in the shop and that match [q], oldest received first.
     */
    @Query(
        "SELECT * FROM orders WHERE status NOT IN ('collected', 'completed') AND deletedAt IS NULL " +
        "AND (customerName LIKE '%' || :q || '%' ESCAPE '\\' " +
        "OR customerId IN (SELECT id FROM customers WHERE phone LIKE '%' || :q || '%' ESCAPE '\\')) " +
        "ORDER BY createdAt ASC")
    fun pending(q: String): PagingSource<Int, OrderEntity>

    /**
     * Sets the display name on every order of the customer.
     */
    @Query("UPDATE orders SET customerName = :name WHERE customerId = :customerId")
    suspend fun renameCustomer(customerId: String, name: String)

    /**
     * Collected or completed orders that match [q], newest collection first.
     */
    @Query(
        "SELECT * FROM orders WHERE status IN ('collected', 'completed') AND deletedAt IS NULL " +
        "AND (customerName LIKE '%' || :q || '%' ESCAPE '\\' " +
        "OR customerId IN (SELECT id FROM customers WHERE phone LIKE '%' || :q || '%' ESCAPE '\\')) " +
        "ORDER BY collectedAt DESC")
    fun collected(q: String): PagingSource<Int, OrderEntity>

    /**
     * Orders whose caps are in the shop and that match [q], oldest received first, at most 50.
     */
    @Query(
        "SELECT * FROM orders WHERE status NOT IN ('collected', 'completed') AND deletedAt IS NULL " +
        "AND (customerName LIKE '%' || :q || '%' ESCAPE '\\' " +
        "OR customerId IN (SELECT id FROM customers WHERE phone LIKE '%' || :q || '%' ESCAPE '\\')) " +
        "ORDER BY createdAt ASC LIMIT 50")
    /**
     * Same rows and order as pending, but only the first 50 as a list, for a short preview instead
     * of paging.
     */
    fun previewInShop(q: String): Flow<List<OrderEntity>>

    /** Caps the shop holds: the caps of every live order whose caps are still here. */
    @Query(
        "SELECT COALESCE(SUM(capCount), 0) " +
        "FROM orders WHERE status NOT IN ('collected', 'completed') " +
        "AND deletedAt IS NULL")
    fun observeCapsInShop(): Flow<Int>

    /** Caps of the live orders collected at or after [since] (epoch ms). */
    @Query(
        "SELECT COALESCE(SUM(capCount), 0) FROM orders WHERE status IN ('collected', 'completed') " +
        "AND deletedAt IS NULL AND collectedAt >= :since")
    fun observeCapsCollectedSince(since: Long): Flow<Int>

    /**
     * Removes every order row.
     */
    @Query("DELETE FROM orders") suspend fun clearAll()
}
