package ng.com.cannysoft.capstore.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A single cap within an order. */
@Entity(tableName = "caps")
data class CapEntity(
    @PrimaryKey val id: String,
    val orderId: String,
    val customerId: String,
    val label: String,
    val sortOrder: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
    @ColumnInfo(name = "serverRev") val rev: Long = 0,
)
