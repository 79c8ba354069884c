/*
 * Maps one ledger line to a ledger_entry row. The DAO's balance query sums amountKobo unchanged,
 * and a non-null deletedAt hides the row from it. The customer_id index serves the per-customer
 * queries, and orderId may be null.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ledger_entry")
data class LedgerEntryEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "customer_id", index = true)
    val customerId: String,
    @ColumnInfo(name = "order_id")
    val orderId: String?,
    @ColumnInfo(name = "type")
    val type: String,
    @ColumnInfo(name = "amount_kobo")
    val amountKobo: Long,
    @ColumnInfo(name = "note")
    val note: String,
    @ColumnInfo(name = "created_at")
    val createdAt: Long,
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long,
    @ColumnInfo(name = "deleted_at")
    val deletedAt: Long? = null,
    @ColumnInfo(name = "server_rev")
    val rev: Long = 0,
)
