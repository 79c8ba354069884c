/*
 * Room queries over order_photos, whose ord_id column holds PhotoEntity.capId. Queries for the
 * active view filter on deletedAt IS NULL, and the customer query also drops photos whose order is
 * soft-deleted. get, allForCap, observeForCap and exportAll return soft-deleted rows as well.
 * maxSort gives -1 when a cap has no photos, so maxSort + 1 is 0 for the first photo, and upsert
 * then stores the row.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PhotoDao {
    // Active photos only (soft-deleted excluded).
    @Query("SELECT * FROM order_photos WHERE orderId = :orderId AND deletedAt IS NULL ORDER BY sortOrder ASC, createdAt ASC")
    fun observeForOrder(orderId: String): Flow<List<PhotoEntity>>

    // Active photos for every active order belonging to a customer.
    @Query("SELECT * FROM order_photos WHERE deletedAt IS NULL AND orderId IN (SELECT id FROM orders WHERE customerId = :customerId AND deletedAt IS NULL) ORDER BY createdAt ASC")
    fun observeForCustomer(customerId: String): Flow<List<PhotoEntity>>

    /**
     * Returns null only when no row has this id; a soft-deleted row is still returned.
     */
    @Query("SELECT * FROM order_photos WHERE id = :id")
    suspend fun get(id: String): PhotoEntity?

    // All photos for a cap, including soft-deleted ones.
    @Query("SELECT * FROM order_photos WHERE ord_id = :capId")
    suspend fun allForCap(capId: String): List<PhotoEntity>

    // Reactive variant of allForCap — includes soft-deleted rows.
    @Query("SELECT * FROM order_photos WHERE ord_id = :capId")
    fun observeForCap(capId: String): Flow<List<PhotoEntity>>

    // Deletes every photo row.
    @Query("DELETE FROM order_photos")
    suspend fun clearAll()

    /**
     * All photos (including soft-deleted).
     */
    @Query("SELECT * FROM order_photos")
    suspend fun exportAll(): List<PhotoEntity>

    // Highest sort order for a cap, or -1 when it has no photos.
    @Query("SELECT COALESCE(MAX(sortOrder), -1) FROM order_photos WHERE ord_id = :capId")
    suspend fun maxSort(capId: String): Int

    /**
     * REPLACE overwrites any existing row with the same id, so one call covers both insert and
     * update.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: PhotoEntity)
}
