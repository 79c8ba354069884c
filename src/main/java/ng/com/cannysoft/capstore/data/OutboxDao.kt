/*
 * Room access to the outbox queue: rows are inserted, read back in batches in id order, then
 * removed by id, while observeCount streams how many remain.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {
    @Insert
    suspend fun insert(row: OutboxEntity)

    @Query("SELECT * FROM outbox ORDER BY id ASC LIMIT :limit")
    suspend fun next(limit: Int): List<OutboxEntity>

    @Query("DELETE FROM outbox WHERE id IN (:ids)")
    suspend fun deleteIds(ids: List<Long>)

    @Query("SELECT COUNT(*) FROM outbox")
    fun observeCount(): Flow<Int>
}
