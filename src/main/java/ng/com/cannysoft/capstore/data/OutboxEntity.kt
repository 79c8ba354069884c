/*
 * One queued change: entity type and id, an operation name, a payload string and its creation
 * time.
 */
package ng.com.cannysoft.capstore.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room assign it on insert.
 */
@Entity(tableName = "outbox")
data class OutboxEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val entityType: String,
    val entityId: String,
    val op: String,
    val payload: String,
    val createdAt: Long
)
