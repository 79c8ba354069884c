/*
 * Reads and writes single string values by key in the meta table.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Key/value state. */
@Dao
interface MetaDao {
    /**
     * Returns null when no row has the key; put replaces whatever row it conflicts with.
     */
    @Query("SELECT value FROM meta WHERE `key` = :key") suspend fun get(key: String): String?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(row: MetaEntity)
}
