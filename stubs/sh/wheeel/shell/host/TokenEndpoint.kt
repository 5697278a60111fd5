// Stand-in for a sign-in service's OAuth token endpoint: an HTTP server on loopback (127.0.0.1) that
// answers each POST to /token with fixed tokens, or with [status] and an error body, and keeps each
// form it was sent.
package sh.wheeel.shell.host

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class TokenEndpoint(port: Int = 0) {
    @Volatile var status = 200
    val forms = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/token"

    init {
        server.createContext("/token") { x ->
            forms += x.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = (if (status == 200) """{"access_token":"at-1","refresh_token":"rt-1","token_type":"Bearer","expires_in":3600}"""
                else """{"error":"invalid_grant"}""").toByteArray()
            x.sendResponseHeaders(status, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
