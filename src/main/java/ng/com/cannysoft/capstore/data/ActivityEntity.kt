/*
 * Room row for one activity log entry, linked to a customer and optionally to an order, indexed
 * for the DAO's filters and sort.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "activities", indices = [Index("customerId", "createdAt"), Index("orderId")])
data class ActivityEntity(
    @PrimaryKey val id: String,
    val customerId: String,
    val orderId: String?,
    val title: String,
    val detail: String,
    val createdAt: Long,
)
