/*
 * The app's client of its server: JSON over HTTP with HttpURLConnection and org.json. Every call
 * blocks, so callers run it off the main thread. A non-2xx answer throws ApiException with the
 * status and the server's "error" (or "message"); no answer at all throws IOException.
 *
 * Wire format, all paths under the base URL, JSON bodies:
 *   POST activate {email, password, token, deviceId, installKey, rooted}   -> auth | {mustChangePassword}
 *   POST signup   {email, password, deviceId, installKey, rooted}          -> auth
 *   POST login    {email, password, deviceId, installKey, rooted}
 *        -> auth | {mustChangePassword} | {unusedLicenses: [{key, keyHint, kind}], buyUrl}
 *   POST password/set {email, currentPassword, newPassword, deviceId}
 *   POST password/reset-request {email, deviceId}
 *   POST password/reset {email, code, password, deviceId}
 *   POST heartbeat {accountId, deviceId, installKey, generation, rooted}   -> auth
 *   GET  offer   -> {trialDays, buyUrl}
 *   GET  release -> {versionCode, versionName, apkUrl, notes}; apkUrl is fetched as it is
 *   POST sync {since, deviceId, outbox: [{id, entityType, entityId, op, payload, createdAt}]}
 *        -> {cursor, hasMore, applied: [id], rejected: [id], changes: {kind: [record]}}
 * auth = {accountId, sessionToken, generation, leaseDurationMs, serverTime, licenseKind,
 *         licenseExpiresAt, licenseKeyHint, licenseKey, expired, mailed}.
 * heartbeat and sync send the session as "Authorization: Bearer <sessionToken>".
 */
package ng.com.cannysoft.capstore.data

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** A refusal from the server: its HTTP status and message. */
class ApiException(val code: Int, message: String) : Exception(message)

class ApiClient(private val baseUrl: String) {

    fun activate(
        email: String,
        password: String,
        token: String,
        deviceId: String,
        installKey: String,
        rooted: Boolean,
    ): ActivateOutcome {
        val json = call("activate", account(email, password, deviceId, installKey, rooted).put("token", token))
        return if (json.optBoolean("mustChangePassword")) ActivateOutcome.MustChangePassword
        else ActivateOutcome.Activated(auth(json))
    }

    fun signup(email: String, password: String, deviceId: String, installKey: String, rooted: Boolean): AuthResult =
        auth(call("signup", account(email, password, deviceId, installKey, rooted)))

    fun login(email: String, password: String, deviceId: String, installKey: String, rooted: Boolean): LoginOutcome {
        val json = call("login", account(email, password, deviceId, installKey, rooted))
        val unused = json.optJSONArray("unusedLicenses")
        return when {
            json.optBoolean("mustChangePassword") -> LoginOutcome.MustChangePassword
            unused != null -> LoginOutcome.ChooseLicense(
                (0 until unused.length()).map { unused.getJSONObject(it) }.map {
                    UnusedLicenseOption(it.optString("key"), it.optString("keyHint"), it.optString("kind"))
                },
                json.optString("buyUrl"),
            )
            else -> LoginOutcome.SignedIn(auth(json))
        }
    }

    fun setPassword(email: String, currentPassword: String, newPassword: String, deviceId: String) {
        call(
            "password/set",
            JSONObject().put("email", email).put("currentPassword", currentPassword)
                .put("newPassword", newPassword).put("deviceId", deviceId),
        )
    }

    fun requestReset(email: String, deviceId: String) {
        call("password/reset-request", JSONObject().put("email", email).put("deviceId", deviceId))
    }

    fun resetPassword(email: String, code: String, password: String, deviceId: String) {
        call(
            "password/reset",
            JSONObject().put("email", email).put("code", code).put("password", password).put("deviceId", deviceId),
        )
    }

    fun heartbeat(licence: LicenseEntity, rooted: Boolean): AuthResult {
        val body = JSONObject().put("accountId", licence.accountId).put("deviceId", licence.deviceId)
            .put("installKey", licence.installKey).put("generation", licence.generation).put("rooted", rooted)
        return auth(call("heartbeat", body, licence.sessionToken))
    }

    fun offer(): JSONObject = call("offer")

    fun appRelease(): AppRelease {
        val json = call("release")
        return AppRelease(
            json.optInt("versionCode"),
            json.optString("versionName"),
            json.optString("apkUrl"),
            json.optString("notes"),
        )
    }

    /** Writes the file at [url] to [file]; [onProgress] gets the bytes read and the total, if known. */
    fun downloadApk(url: String, file: File, onProgress: (Long, Long?) -> Unit) {
        val conn = open(url)
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw refusal(conn, code)
            val total = conn.contentLengthLong.takeIf { it >= 0 }
            var read = 0L
            conn.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        onProgress(read, total)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    fun sync(licence: LicenseEntity, since: Long, batch: List<OutboxEntity>): SyncResult {
        val outbox = JSONArray()
        batch.forEach {
            outbox.put(
                JSONObject().put("id", it.id).put("entityType", it.entityType).put("entityId", it.entityId)
                    .put("op", it.op).put("payload", it.payload).put("createdAt", it.createdAt),
            )
        }
        val body = JSONObject().put("since", since).put("deviceId", licence.deviceId).put("outbox", outbox)
        val json = call("sync", body, licence.sessionToken)
        return SyncResult(
            json.optLong("cursor", since),
            json.optBoolean("hasMore"),
            ids(json.optJSONArray("applied")),
            ids(json.optJSONArray("rejected")),
            json.optJSONObject("changes") ?: JSONObject(),
        )
    }

    private fun account(email: String, password: String, deviceId: String, installKey: String, rooted: Boolean) =
        JSONObject().put("email", email).put("password", password).put("deviceId", deviceId)
            .put("installKey", installKey).put("rooted", rooted)

    private fun auth(json: JSONObject) = AuthResult(
        accountId = json.optString("accountId"),
        sessionToken = json.optString("sessionToken"),
        generation = json.optLong("generation"),
        leaseDurationMs = json.optLong("leaseDurationMs"),
        serverTime = json.optLong("serverTime"),
        licenseKind = json.optString("licenseKind"),
        licenseExpiresAt = json.optLong("licenseExpiresAt"),
        licenseKeyHint = json.optString("licenseKeyHint"),
        licenseKey = json.optString("licenseKey"),
        expired = json.optBoolean("expired"),
        mailed = json.optBoolean("mailed"),
    )

    private fun ids(array: JSONArray?): List<Long> =
        if (array == null) emptyList() else (0 until array.length()).map { array.getLong(it) }

    /** GET when [body] is null, else POST; answers the response's JSON object (empty when blank). */
    private fun call(path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val conn = open("${baseUrl.trimEnd('/')}/$path")
        try {
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = conn.responseCode
            if (code !in 200..299) throw refusal(conn, code)
            val text = conn.inputStream.use { it.readBytes().decodeToString() }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
        setRequestProperty("Accept", "application/json")
    }

    private fun refusal(conn: HttpURLConnection, code: Int): ApiException {
        val text = conn.errorStream?.use { it.readBytes().decodeToString() }.orEmpty()
        val json = runCatching { JSONObject(text) }.getOrNull()
        val message = json?.optString("error")?.ifBlank { json.optString("message") }.orEmpty()
        return ApiException(code, message.ifBlank { "The server answered $code." })
    }
}
