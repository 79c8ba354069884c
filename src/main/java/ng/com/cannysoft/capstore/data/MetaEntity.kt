/*
 * One key/value row of the meta table, read and written through MetaDao.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "meta")
data class MetaEntity(
    @PrimaryKey val key: String,
    val value: String,
)
