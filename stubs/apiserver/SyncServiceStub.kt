/*
 * Stand-in for the sync service: POST sync keeps each pushed outbox item's payload (a JSON object)
 * in memory, in arrival order, and answers the records after the caller's cursor, PAGE at a time,
 * as changes {collection: [payload]} (the plural of the entityType, "ledger" as it is), with the new cursor, hasMore, and the applied ids and the
 * rejected ones (payload not a JSON object or no entityType).
 */
package apiserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject

class SyncServiceStub : HttpHandler {
    private val records = mutableListOf<Pair<String, JSONObject>>()

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        val body = JSONObject(exchange.requestBody.use { it.readBytes().decodeToString() })
        val outbox = body.optJSONArray("outbox") ?: JSONArray()
        val applied = JSONArray()
        val rejected = JSONArray()
        for (i in 0 until outbox.length()) {
            val item = outbox.getJSONObject(i)
            val record = runCatching { JSONObject(item.getString("payload")) }.getOrNull()
            val kind = item.optString("entityType")
            if (record == null || kind.isBlank()) {
                rejected.put(item.optLong("id"))
            } else {
                records += (if (kind == "ledger") kind else kind + "s") to record
                applied.put(item.optLong("id"))
            }
        }
        val from = body.optLong("since").coerceIn(0, records.size.toLong()).toInt()
        val to = minOf(records.size, from + PAGE)
        val changes = JSONObject()
        for ((kind, record) in records.subList(from, to)) {
            (changes.optJSONArray(kind) ?: JSONArray().also { changes.put(kind, it) }).put(record)
        }
        exchange.sendJson(
            200,
            JSONObject().put("cursor", to).put("hasMore", to < records.size)
                .put("applied", applied).put("rejected", rejected).put("changes", changes),
        )
    }

    companion object {
        const val PAGE = 500
    }
}
