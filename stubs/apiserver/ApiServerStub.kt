/*
 * Stand-in for the app's server at its API URL (https://api.example/apps/shop/api/v1), for runs and
 * tests on this machine. It listens on 127.0.0.1 (port 0 picks a free one) under the same path and
 * hands each call to its service's stand-in: the licence and sign-in calls to LicenceServiceStub,
 * release and its file to ReleaseServiceStub, sync to SyncServiceStub. The wire format is the one
 * ApiClient defines. Start: main(folder-with-release.json [port]).
 */
package apiserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONObject

class ApiServerStub(releaseDir: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}$PATH"

    init {
        val licence = LicenceServiceStub()
        for (call in listOf("activate", "signup", "login", "password", "heartbeat", "offer")) {
            server.createContext("$PATH/$call", licence)
        }
        server.createContext("$PATH/release", ReleaseServiceStub(releaseDir) { baseUrl })
        server.createContext("$PATH/sync", SyncServiceStub())
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        const val PATH = "/apps/shop/api/v1"
    }
}

internal fun HttpExchange.sendJson(code: Int, json: JSONObject) {
    val bytes = json.toString().toByteArray()
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

fun main(args: Array<String>) {
    val server = ApiServerStub(File(args.getOrElse(0) { "." }), args.getOrNull(1)?.toInt() ?: 8080)
    println("API stand-in at ${server.baseUrl} (releases from ${args.getOrElse(0) { "." }})")
    Thread.currentThread().join()
}
