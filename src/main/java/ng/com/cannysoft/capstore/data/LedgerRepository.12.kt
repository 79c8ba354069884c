/*
 * Converts data rows to and from `org.json` objects for backup and restore. The private `*Backup`
 * methods write one flat `JSONObject` per row. The internal `*FromBackup` methods read such
 * objects back into entities. A nullable timestamp or order id is written as `JSONObject.NULL` and
 * read back through an `isNull` check, so null survives the round trip. File paths are never read
 * from the JSON: callers of the restore methods pass them in. The class holds no state, so the
 * methods can be called in any order.
 */
package ng.com.cannysoft.capstore.data

import org.json.JSONObject

// Helpers that convert caps, photos, ledger entries and activities to JSON backup objects,
// and orders, caps, photos, ledger entries and activities back from them.
class LedgerRepository {
    /**
     * Only `id` is required, because `getString` throws `JSONException` when it is absent. Every
     * other field falls back to the `opt*` default (empty text or 0), except `capCount`, which
     * defaults to 1. An entry without `capCount` therefore restores as a one-cap order. The
     * collector photo path comes from the caller, not from the JSON.
     */
    internal fun orderFromBackup(item: JSONObject, collectorPhotoPath: String = ""): OrderEntity {
        return OrderEntity(
            id = item.getString("id"),
            customerId = item.optString("customerId"),
            customerName = item.optString("customerName"),
            label = item.optString("label"),
            note = item.optString("note"),
            status = item.optString("status"),
            createdAt = item.optLong("createdAt"),
            updatedAt = item.optLong("updatedAt"),
            deletedAt = if (item.isNull("deletedAt")) null else item.optLong("deletedAt"),
            capCount = item.optInt("capCount", 1),
            collectorName = item.optString("collectorName"),
            collectorPhone = item.optString("collectorPhone"),
            collectorPhotoPath = collectorPhotoPath,
            collectedBy = item.optString("collectedBy"),
            collectedAt = item.optLong("collectedAt")
        )
    }

    /**
     * A null `deletedAt` is written as `JSONObject.NULL`, so the key is always present. When
     * reading, `isNull` returns true both for that value and for a missing key. Either case
     * restores as null rather than 0.
     */
    private fun capBackup(row: CapEntity): JSONObject {
        return JSONObject()
            .put("id", row.id)
            .put("orderId", row.orderId)
            .put("customerId", row.customerId)
            .put("label", row.label)
            .put("sortOrder", row.sortOrder)
            .put("createdAt", row.createdAt)
            .put("updatedAt", row.updatedAt)
            .put("deletedAt", row.deletedAt ?: JSONObject.NULL)
    }

    /**
     * Reverses `capBackup`. For example, `{"id":"c1","deletedAt":null}` restores with empty
     * `orderId` and `label`, `sortOrder` 0, timestamps 0 and `deletedAt` null.
     */
    internal fun capFromBackup(item: JSONObject): CapEntity {
        return CapEntity(
            id = item.getString("id"),
            orderId = item.optString("orderId"),
            customerId = item.optString("customerId"),
            label = item.optString("label"),
            sortOrder = item.optInt("sortOrder"),
            createdAt = item.optLong("createdAt"),
            updatedAt = item.optLong("updatedAt"),
            deletedAt = if (item.isNull("deletedAt")) null else item.optLong("deletedAt")
        )
    }

    /**
     * Stores the image's `sha256` but neither file path. `photoFromBackup` takes the paths as
     * arguments instead.
     */
    private fun photoBackup(row: PhotoEntity): JSONObject {
        return JSONObject()
            .put("id", row.id)
            .put("capId", row.capId)
            .put("orderId", row.orderId)
            .put("sha256", row.sha256)
            .put("sortOrder", row.sortOrder)
            .put("createdAt", row.createdAt)
            .put("updatedAt", row.updatedAt)
            .put("deletedAt", row.deletedAt ?: JSONObject.NULL)
    }

    /**
     * `pendingSync` is always false for a restored row. Every other field except the two paths
     * comes from the JSON.
     */
    internal fun photoFromBackup(item: JSONObject, fullPath: String, thumbPath: String): PhotoEntity {
        return PhotoEntity(
            id = item.getString("id"),
            capId = item.optString("capId"),
            orderId = item.optString("orderId"),
            thumbPath = thumbPath,
            fullPath = fullPath,
            sha256 = item.optString("sha256"),
            sortOrder = item.optInt("sortOrder"),
            pendingSync = false,
            createdAt = item.optLong("createdAt"),
            updatedAt = item.optLong("updatedAt"),
            deletedAt = if (item.isNull("deletedAt")) null else item.optLong("deletedAt")
        )
    }

    /**
     * `amountKobo` is written as a Long. A null `orderId` or `deletedAt` becomes
     * `JSONObject.NULL`, which `ledgerFromBackup` turns back into null.
     */
    private fun ledgerBackup(row: LedgerEntryEntity): JSONObject {
        return JSONObject()
            .put("id", row.id)
            .put("customerId", row.customerId)
            .put("orderId", row.orderId ?: JSONObject.NULL)
            .put("type", row.type)
            .put("amountKobo", row.amountKobo)
            .put("note", row.note)
            .put("createdAt", row.createdAt)
            .put("updatedAt", row.updatedAt)
            .put("deletedAt", row.deletedAt ?: JSONObject.NULL)
    }

    /**
     * A null, missing or blank `orderId` all restore as null. For example, `"orderId":""` gives
     * null and `"orderId":"o7"` gives `"o7"`. A missing `amountKobo` reads as 0.
     */
    internal fun ledgerFromBackup(item: JSONObject): LedgerEntryEntity {
        return LedgerEntryEntity(
            id = item.getString("id"),
            customerId = item.optString("customerId"),
            orderId = if (item.isNull("orderId")) null else item.optString("orderId").ifBlank { null },
            type = item.optString("type"),
            amountKobo = item.optLong("amountKobo"),
            note = item.optString("note"),
            createdAt = item.optLong("createdAt"),
            updatedAt = item.optLong("updatedAt"),
            deletedAt = if (item.isNull("deletedAt")) null else item.optLong("deletedAt")
        )
    }

    /**
     * An activity carries only `createdAt`, with no update or deletion time. `activityFromBackup`
     * reads the same six keys.
     */
    private fun activityBackup(row: ActivityEntity): JSONObject {
        return JSONObject()
            .put("id", row.id)
            .put("customerId", row.customerId)
            .put("orderId", row.orderId ?: JSONObject.NULL)
            .put("title", row.title)
            .put("detail", row.detail)
            .put("createdAt", row.createdAt)
    }

    /**
     * Normalizes `orderId` the same way as `ledgerFromBackup`: a JSON null, a missing key or a
     * blank string becomes null.
     */
    internal fun activityFromBackup(item: JSONObject): ActivityEntity {
        return ActivityEntity(
            id = item.getString("id"),
            customerId = item.optString("customerId"),
            orderId = if (item.isNull("orderId")) null else item.optString("orderId").ifBlank { null },
            title = item.optString("title"),
            detail = item.optString("detail"),
            createdAt = item.optLong("createdAt")
        )
    }

    companion object
}
