/*
 * Room access to the photo queue: entries are put by photo id, read in batches per kind with the
 * fewest failed attempts first, bumped on failure and removed once the file has moved.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PhotoQueueDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: PhotoQueueEntity)

    @Query("SELECT * FROM photo_queue WHERE kind = :kind ORDER BY attempts LIMIT :limit")
    suspend fun next(kind: String, limit: Int): List<PhotoQueueEntity>

    @Query("DELETE FROM photo_queue WHERE photoId = :photoId")
    suspend fun delete(photoId: String)

    @Query("UPDATE photo_queue SET attempts = attempts + 1 WHERE photoId = :photoId")
    suspend fun bump(photoId: String)

    @Query("UPDATE photo_queue SET attempts = 0")
    suspend fun resetAttempts()

    @Query("SELECT COUNT(*) FROM photo_queue")
    fun observeCount(): Flow<Int>
}
