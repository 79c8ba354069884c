/*
 * Room access to the ledger_entry table, where a row is soft-deleted by setting deleted_at. The
 * balance, observe and paging queries skip such rows, while get, exportAll and allForOrder return
 * them too.
 */
package ng.com.cannysoft.capstore.data

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LedgerDao {
    /**
     * REPLACE overwrites a row with the same id, so one call both inserts and updates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: LedgerEntryEntity)

    @Query("SELECT * FROM ledger_entry WHERE id = :id")
    suspend fun get(id: String): LedgerEntryEntity?

    @Query("SELECT * FROM ledger_entry ORDER BY created_at")
    suspend fun exportAll(): List<LedgerEntryEntity>

    /** All ledger lines for an order, live or deleted. */
    @Query("SELECT * FROM ledger_entry WHERE order_id = :orderId")
    suspend fun allForOrder(orderId: String): List<LedgerEntryEntity>

    @Query("DELETE FROM ledger_entry")
    suspend fun clearAll()

    /**
     * COALESCE turns the NULL that SUM gives over no live rows into 0. For live amounts 500 and
     * -200 plus a deleted 1000, the result is 300.
     */
    @Query("SELECT COALESCE(SUM(amount_kobo), 0) FROM ledger_entry WHERE customer_id = :customerId AND deleted_at IS NULL")
    suspend fun balanceOf(customerId: String): Long

    @Query("SELECT * FROM ledger_entry WHERE customer_id = :customerId AND deleted_at IS NULL")
    suspend fun liveForCustomer(customerId: String): List<LedgerEntryEntity>

    @Query("SELECT * FROM ledger_entry WHERE customer_id = :customerId AND deleted_at IS NULL ORDER BY created_at DESC")
    fun observeForCustomer(customerId: String): Flow<List<LedgerEntryEntity>>

    @Query("SELECT * FROM ledger_entry WHERE order_id = :orderId AND deleted_at IS NULL ORDER BY created_at DESC")
    fun observeForOrder(orderId: String): Flow<List<LedgerEntryEntity>>

    @Query("SELECT * FROM ledger_entry WHERE customer_id = :customerId AND deleted_at IS NULL ORDER BY created_at DESC")
    fun forCustomer(customerId: String): PagingSource<Int, LedgerEntryEntity>
}
