/*
 * Turns local customer, order, cap, photo and ledger-entry rows into JSONObjects with one key per
 * column, and reads optional millisecond values back out of JSON. Each builder writes a missing
 * deletedAt as JSONObject.NULL, so that key is always present with an explicit null.
 */
package ng.com.cannysoft.capstore.data

import org.json.JSONObject

/**
 * A plain null passed to org.json put removes the key instead of storing it, so nullable values go
 * through JSONObject.NULL here and in the other builders.
 */
private fun customerPayload(row: CustomerEntity) = JSONObject()
    .put("id", row.id).put("name", row.name).put("phone", row.phone).put("note", row.note)
    .put("balanceKobo", row.balanceKobo).put("createdAt", row.createdAt)
    .put("updatedAt", row.updatedAt).put("deletedAt", row.deletedAt ?: JSONObject.NULL)
    .put("active", row.active)

private fun orderPayload(row: OrderEntity) = JSONObject()
    .put("id", row.id).put("customerId", row.customerId).put("customerName", row.customerName)
    .put("label", row.label).put("note", row.note).put("status", row.status)
    .put("capCount", row.capCount).put("collectorName", row.collectorName)
    .put("collectorPhone", row.collectorPhone).put("collectedBy", row.collectedBy)
    .put("collectedAt", row.collectedAt).put("createdAt", row.createdAt)
    .put("updatedAt", row.updatedAt).put("deletedAt", row.deletedAt ?: JSONObject.NULL)

private fun capPayload(row: CapEntity) = JSONObject()
    .put("id", row.id).put("orderId", row.orderId).put("customerId", row.customerId)
    .put("label", row.label).put("sortOrder", row.sortOrder)
    .put("createdAt", row.createdAt).put("updatedAt", row.updatedAt)
    .put("deletedAt", row.deletedAt ?: JSONObject.NULL)

private fun photoPayload(row: PhotoEntity) = JSONObject()
    .put("id", row.id).put("capId", row.capId).put("orderId", row.orderId)
    .put("sha256", row.sha256).put("sortOrder", row.sortOrder)
    .put("createdAt", row.createdAt).put("updatedAt", row.updatedAt)
    .put("deletedAt", row.deletedAt ?: JSONObject.NULL)

/** Whether an order in this status still has its caps in the shop. */
private fun capsAreHere(status: String) = status != "collected" && status != "completed"

/**
 * A ledger entry that is not tied to an order still carries "orderId": null, not a missing key.
 */
private fun ledgerPayload(row: LedgerEntryEntity) = JSONObject()
    .put("id", row.id).put("customerId", row.customerId)
    .put("orderId", row.orderId ?: JSONObject.NULL)
    .put("type", row.type).put("amountKobo", row.amountKobo).put("note", row.note)
    .put("createdAt", row.createdAt).put("updatedAt", row.updatedAt)
    .put("deletedAt", row.deletedAt ?: JSONObject.NULL)

/**
 * Returns null both for an absent key and for a JSON null. Otherwise it uses optLong, so
 * {"t":5000} gives 5000, while a value that cannot be read as a number gives 0.
 */
private fun JSONObject.millisOrNull(key: String): Long? =
    if (!has(key) || isNull(key)) null else optLong(key)
