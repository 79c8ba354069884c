/*
 * Room row for one order in the "orders" table, keyed by a string id; a non-null deletedAt marks
 * it soft-deleted, and PhotoDao's customer query skips such orders.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Defaults let a row be built without collection details: one cap, empty collector strings,
 * rev 0 and collectedAt 0 rather than null.
 */
@Entity(tableName = "orders")
data class OrderEntity(
    @PrimaryKey val id: String,
    val customerId: String,
    val customerName: String,
    val label: String,
    val note: String,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
    @ColumnInfo(name = "serverRev") val rev: Long = 0,
    val capCount: Int = 1,
    val collectorName: String = "",
    val collectorPhone: String = "",
    val collectorPhotoPath: String = "",
    val collectedBy: String = "",
    val collectedAt: Long = 0L
)
