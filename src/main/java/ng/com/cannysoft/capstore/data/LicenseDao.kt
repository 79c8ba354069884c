/*
 * Room access to the license table, which is read as a single row with id 0.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LicenseDao {
    /**
     * REPLACE overwrites a row whose key clashes instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: LicenseEntity)

    @Query("SELECT * FROM license WHERE id = 0")
    suspend fun get(): LicenseEntity?

    @Query("SELECT * FROM license WHERE id = 0")
    fun observe(): Flow<LicenseEntity?>

    /**
     * After this runs, get returns null and observe emits null.
     */
    @Query("DELETE FROM license")
    suspend fun clear()
}
