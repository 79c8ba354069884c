/*
 * Reads and writes the caps of an order. The live queries skip tombstoned rows (deletedAt set) and
 * return caps by sortOrder, while get and the export still see tombstones. maxSort gives 0 for an
 * order with no live caps, so the next cap at max+1 starts at 1.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CapDao {
    @Query("SELECT * FROM caps WHERE orderId = :orderId AND deletedAt IS NULL ORDER BY sortOrder")
    fun observeForOrder(orderId: String): Flow<List<CapEntity>>

    @Query("SELECT * FROM caps WHERE orderId = :orderId AND deletedAt IS NULL ORDER BY sortOrder")
    suspend fun allForOrder(orderId: String): List<CapEntity>

    @Query("SELECT * FROM caps WHERE id = :id")
    suspend fun get(id: String): CapEntity?

    @Query("SELECT COALESCE(MAX(sortOrder), 0) FROM caps WHERE orderId = :orderId AND deletedAt IS NULL")
    suspend fun maxSort(orderId: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: CapEntity)

    /** Full export, tombstones included. */
    @Query("SELECT * FROM caps")
    suspend fun exportAll(): List<CapEntity>

    /** Deletes every row. */
    @Query("DELETE FROM caps")
    suspend fun clearAll()
}
