/*
 * Room access to the activity log: live newest-first queries by customer or by order, replacing
 * inserts, a bulk delete and a full dump.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface ActivityDao {
    @Query("SELECT * FROM activities WHERE customerId = :customerId ORDER BY createdAt DESC") fun observeForCustomer(customerId: String): Flow<List<ActivityEntity>>
    /**
     * Also returns this customer's entries that have no order, so an order view includes general
     * customer activity.
     */
    @Query("SELECT * FROM activities WHERE orderId = :orderId OR (orderId IS NULL AND customerId = :customerId) ORDER BY createdAt DESC") fun observeForOrder(orderId: String, customerId: String): Flow<List<ActivityEntity>>
    /**
     * A row whose id already exists overwrites the old one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(row: ActivityEntity)
    @Query("DELETE FROM activities") suspend fun clearAll()
    /**
     * No ORDER BY, so row order is not defined.
     */
    @Query("SELECT * FROM activities") suspend fun exportAll(): List<ActivityEntity>
}
