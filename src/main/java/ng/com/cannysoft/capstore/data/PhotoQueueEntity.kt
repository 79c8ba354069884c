/*
 * One photo waiting for its file to be sent ("upload") or fetched ("download"), with the number of
 * failed attempts so far.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "photo_queue")
data class PhotoQueueEntity(
    @PrimaryKey val photoId: String,
    val kind: String,
    val attempts: Int = 0,
)
