// Stand-in for the payments server behind paymentsCatappult(appId): an HTTP server on 127.0.0.1
// that answers a validation request from the request itself. A purchase is valid when the request
// names its product, its transaction and its purchase token.
package payments

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class PaymentsServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /**
     * The body of the last request, as received.
     */
    @Volatile
    var lastRequest: JSONObject? = null
        private set

    val address: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val request = JSONObject(exchange.requestBody.bufferedReader().readText())
            lastRequest = request
            val productId = request.optJSONObject("productParams")?.optString("productId").orEmpty()
            val transactionId = request.optString("transactionId")
            val valid = productId.isNotEmpty() && transactionId.isNotEmpty() && request.optString("purchaseToken").isNotEmpty()
            val answer = JSONObject()
                .put("valid", valid)
                .put("productId", productId)
                .put("transactionId", transactionId)
                .toString()
                .toByteArray()
            exchange.sendResponseHeaders(if (valid) 200 else 400, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
