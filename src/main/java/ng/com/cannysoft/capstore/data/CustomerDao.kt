/*
 * Room queries over customers, mostly hiding soft-deleted rows, with open-order joins showing who
 * has caps waiting in the shop. An empty q means no search filter.
 */
package ng.com.cannysoft.capstore.data

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomerDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: CustomerEntity)

    @Query("SELECT * FROM customers WHERE id = :id")
    suspend fun get(id: String): CustomerEntity?

    @Query("SELECT * FROM customers WHERE id = :id")
    fun observe(id: String): Flow<CustomerEntity?>

    /**
     * Writes the balance as given without checking it, and also matches soft-deleted rows; an
     * unknown id changes nothing.
     */
    @Query("UPDATE customers SET outstandingKobo = :balance WHERE id = :id")
    suspend fun setBalance(id: String, balance: Long)

    // Inactive customers are hidden while the flag is set.
    @Query(
        "SELECT * FROM customers WHERE deletedAt IS NULL AND (active = 1 OR NOT :active) " +
            "AND (:q = '' OR name LIKE '%' || :q || '%' OR phone LIKE '%' || :q || '%') " +
            "ORDER BY name COLLATE NOCASE",
    )
    /**
     * An empty q skips the search; otherwise q is wrapped in %, so 0803 matches any phone
     * containing it, and a % or _ inside q still acts as a wildcard. Passing active=false also
     * lists inactive customers.
     */
    fun paging(q: String, active: Boolean): PagingSource<Int, CustomerEntity>

    @Query(
        "SELECT COUNT(*) FROM customers WHERE deletedAt IS NULL AND (active = 1 OR NOT :active) " +
            "AND (:q = '' OR name LIKE '%' || :q || '%' OR phone LIKE '%' || :q || '%')",
    )
    /**
     * Uses the same filter as paging, so the count agrees with the paged list only while both
     * WHERE clauses stay identical.
     */
    fun observeCount(q: String, active: Boolean): Flow<Int>

    // Customers currently holding caps in the shop; the join keeps only those
    // with at least one open order.
    @Query(
        "SELECT c.*, " +
            "SUM(o.capCount) AS caps, COUNT(*) AS records " +
            "FROM orders o JOIN customers c ON c.id = o.customerId " +
            "WHERE o.status NOT IN ('collected', 'completed') " +
            "AND o.deletedAt IS NULL AND c.deletedAt IS NULL " +
            "AND (:q = '' OR c.name LIKE '%' || :q || '%' OR c.phone LIKE '%' || :q || '%') " +
            "GROUP BY c.id ORDER BY MIN(o.createdAt) DESC",
    )
    /**
     * Gives one row per customer with an order whose caps are here; open orders of 2 and 3 caps
     * give caps 5 and records 2. The customer whose earliest open order is newest comes first, and
     * inactive customers are not excluded.
     */
    fun observeInShop(q: String): Flow<List<InShopCustomer>>

    @Query(
        "SELECT c.*, " +
            "SUM(o.capCount) AS caps, COUNT(*) AS records " +
            "FROM orders o JOIN customers c ON c.id = o.customerId " +
            "WHERE o.status NOT IN ('collected', 'completed') " +
            "AND o.deletedAt IS NULL AND c.deletedAt IS NULL " +
            "AND (:q = '' OR c.name LIKE '%' || :q || '%' OR c.phone LIKE '%' || :q || '%') " +
            "GROUP BY c.id ORDER BY MIN(o.createdAt) DESC LIMIT 3",
    )
    /**
     * Same query as observeInShop cut to three rows; edit the two together.
     */
    fun previewInShop(q: String): Flow<List<InShopCustomer>>

    // The two oldest customers holding a single cap.
    @Query(
        "SELECT c.* FROM orders o JOIN customers c ON c.id = o.customerId " +
            "WHERE o.status NOT IN ('collected', 'completed') " +
            "AND o.deletedAt IS NULL AND c.deletedAt IS NULL " +
            "GROUP BY c.id HAVING SUM(o.capCount) = 1 " +
            "ORDER BY MIN(o.createdAt) ASC LIMIT 2",
    )
    /**
     * HAVING keeps customers whose open orders sum to exactly one cap, and the ascending
     * MIN(createdAt) puts the longest waiting first; no search filter applies.
     */
    fun observeOldestHolding(): Flow<List<CustomerEntity>>

    @Query(
        "SELECT * FROM customers WHERE deletedAt IS NULL AND name LIKE :q ESCAPE '\\' " +
            "ORDER BY name COLLATE NOCASE LIMIT 5",
    )
    /**
     * Unlike paging, q is used as the whole pattern: the caller adds the % wildcards and escapes a
     * literal % or _ with a backslash.
     */
    suspend fun searchTop(q: String): List<CustomerEntity>

    /** Exact (trimmed, case-insensitive) name match; soft-deleted rows are skipped. */
    @Query(
        "SELECT * FROM customers WHERE deletedAt IS NULL AND TRIM(name) = TRIM(:name) " +
            "COLLATE NOCASE LIMIT 1",
    )
    /**
     * For example, " ada " finds a row named "Ada", since NOCASE folds ASCII letters; with several
     * matches, any one of them may be returned.
     */
    suspend fun findByName(name: String): CustomerEntity?

    /** Full export, tombstones included. */
    @Query("SELECT * FROM customers")
    suspend fun exportAll(): List<CustomerEntity>

    /** IDs of customers that are not deleted. */
    @Query("SELECT id FROM customers WHERE deletedAt IS NULL")
    suspend fun activeIds(): List<String>

    /** Deletes every row. */
    @Query("DELETE FROM customers")
    suspend fun clearAll()
}
