/*
 * Carries one sync round's outcome: cursor, more-pending flag, applied and rejected Long lists,
 * and JSON changes.
 */
package ng.com.cannysoft.capstore.data

import org.json.JSONObject

class SyncResult(
    val cursor: Long,
    val hasMore: Boolean,
    val applied: List<Long>,
    val rejected: List<Long>,
    val changes: JSONObject,
)
