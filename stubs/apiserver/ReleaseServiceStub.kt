/*
 * Stand-in for the release service: GET release answers the description in <folder>/release.json
 * ({versionCode, versionName, notes, apk: file name}) with apkUrl pointing at release/files/<apk>,
 * and GET release/files/<name> serves that file from the same folder.
 */
package apiserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import org.json.JSONObject

class ReleaseServiceStub(private val folder: File, private val baseUrl: () -> String) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val name = exchange.requestURI.path.substringAfter("/release/files/", "")
        val description = File(folder, "release.json")
        val file = File(folder, name)
        when {
            name.isEmpty() && description.isFile -> {
                val json = JSONObject(description.readText())
                json.put("apkUrl", "${baseUrl()}/release/files/${json.optString("apk")}")
                exchange.sendJson(200, json)
            }
            name.isNotEmpty() && file.isFile && file.parentFile == folder -> {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            }
            else -> exchange.sendJson(404, JSONObject().put("error", "No release here."))
        }
    }
}
