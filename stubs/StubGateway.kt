/*
 * Stand-in for the payment gateway, which can't be had here: a small HTTP server on a free
 * loopback port with a table of gateways, their regulations and customer fees. Gateway 1 is the
 * card activation gateway. A posted card is answered with a status and its last four digits, and
 * a card with an empty number is refused. With tokenExpired set, every request is answered 401.
 */
package stubs

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class StubGateway : AutoCloseable {
    private val regulations = mapOf(
        1L to listOf("Card activation terms", "Privacy policy"),
        2L to listOf("Card payment terms")
    )
    private val fees = mapOf(1L to "0.00", 2L to "1.50")
    private val mapper = jacksonObjectMapper()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    @Volatile
    var tokenExpired = false

    val url: String get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val gateway = Regex("/gateways/(\\d+)/(regulations|fee)").matchEntire(path)?.groupValues
            val id = gateway?.get(1)?.toLong()
            val (code, body) = when {
                tokenExpired -> 401 to null
                path == "/gateways/card-activation" -> 200 to mapOf("gatewayId" to 1)
                path == "/transactions" && exchange.requestMethod == "POST" -> {
                    val number = mapper.readValue<Map<String, Any?>>(exchange.requestBody)["cardNumber"] as String?
                    if (number.isNullOrEmpty()) 400 to null
                    else 200 to mapOf("status" to "ACTIVATED", "card" to number.takeLast(4))
                }
                id == null || id !in regulations -> 404 to null
                path.endsWith("/regulations") -> 200 to regulations[id]
                else -> 200 to mapOf("gatewayId" to id, "fee" to fees[id])
            }
            val bytes = body?.let { mapper.writeValueAsBytes(it) } ?: ByteArray(0)
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
