/*
 * Stand-in for the licence / sign-in service behind activate, signup, login, password/set,
 * password/reset-request, password/reset, heartbeat and offer. It refuses every call with HTTP 403
 * and a message, so nothing run against it is activated or signed in.
 */
package apiserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONObject

class LicenceServiceStub : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        exchange.requestBody.use { it.readBytes() }
        exchange.sendJson(403, JSONObject().put("error", MESSAGE))
    }

    companion object {
        const val MESSAGE = "The licence service is not available on this test server."
    }
}
