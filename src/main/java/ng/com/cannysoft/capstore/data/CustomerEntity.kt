package ng.com.cannysoft.capstore.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A customer row. balanceKobo is the customer's running balance in kobo.
 */
@Entity(tableName = "customers")
data class CustomerEntity(
    @PrimaryKey val id: String,
    val name: String,
    val phone: String,
    val note: String,
    @ColumnInfo(name = "outstandingKobo") val balanceKobo: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
    @ColumnInfo(name = "serverRev") val rev: Long = 0,
    val active: Boolean = true,
    val photoPath: String = "",
)
