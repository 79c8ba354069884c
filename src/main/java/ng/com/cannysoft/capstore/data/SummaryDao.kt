/*
 * Room access to the single shop_summary row with id 1: observe streams it as a Flow, get reads it
 * once, upsert writes it whole, and the other queries change or read single columns. The UPDATE
 * queries change nothing until upsert has created that row.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SummaryDao {
    @Query("SELECT * FROM shop_summary WHERE id = 1")
    fun observe(): Flow<ShopSummaryEntity?>

    @Query("SELECT * FROM shop_summary WHERE id = 1")
    suspend fun get(): ShopSummaryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(row: ShopSummaryEntity)

    // Adjust the customer/pending/completed counters in place by the given deltas.
    @Query("UPDATE shop_summary SET customerCount = customerCount + :customers, pendingOrders = pendingOrders + :pending, completedOrders = completedOrders + :completed WHERE id = 1")
    suspend fun adjustCounts(customers: Int, pending: Int, completed: Int)

    @Query("UPDATE shop_summary SET outstandingKobo = :kobo WHERE id = 1")
    suspend fun setOutstanding(kobo: Long)

    /** What the live customers owe in all: the sum of their balances. */
    @Query("SELECT COALESCE(SUM(outstandingKobo), 0) FROM customers WHERE deletedAt IS NULL")
    suspend fun outstanding(): Long

    /**
     * These scalar reads return null rather than zero while the summary row does not exist yet.
     */
    @Query("SELECT customerCount FROM shop_summary WHERE id = 1")
    suspend fun customerCount(): Int?
    @Query("SELECT pendingOrders FROM shop_summary WHERE id = 1")
    suspend fun pendingCount(): Int?
    @Query("SELECT completedOrders FROM shop_summary WHERE id = 1")
    suspend fun completedCount(): Int?
}
