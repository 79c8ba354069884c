/*
 * Room entity for the single shop-wide summary row; id defaults to 1, the key every SummaryDao
 * query targets, and all counters start at zero.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "shop_summary")
data class ShopSummaryEntity(
    @PrimaryKey val id: Int = 1,
    val outstandingKobo: Long = 0,
    val pendingOrders: Int = 0,
    val completedOrders: Int = 0,
    val customerCount: Int = 0,
)
