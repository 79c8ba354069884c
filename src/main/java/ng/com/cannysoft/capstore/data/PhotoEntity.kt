/*
 * Room row for one stored photo, holding thumbnail and full-size file paths, a sha256 string, a
 * sort position and a soft-delete time; capId is stored in the indexed column ord_id.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The ord_id index serves PhotoDao's per-cap lookups, which filter on that column.
 */
@Entity(
    tableName = "order_photos",
    indices = [Index("ord_id")]
)
data class PhotoEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "ord_id") val capId: String,
    val orderId: String,
    val thumbPath: String,
    val fullPath: String,
    val sha256: String,
    val sortOrder: Int,
    val remoteReady: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
    @ColumnInfo(name = "serverRev") val rev: Long = 0
)
