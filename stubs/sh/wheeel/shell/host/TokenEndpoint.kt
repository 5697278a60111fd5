// Stand-in for a sign-in service: its authorization page's approval (authorize) and its OAuth token
// endpoint, an HTTP server on loopback (127.0.0.1). A code is issued for a PKCE challenge and
// redirect uri; a POST to /token trades it, once, for fresh tokens when the code_verifier's S256 is
// that challenge, and answers 400 invalid_grant otherwise. Each form it was sent is kept.
package sh.wheeel.shell.host

import android.util.Base64
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class TokenEndpoint(port: Int = 0) {
    val forms = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/token"

    init {
        server.createContext("/token") { x ->
            val form = x.requestBody.readBytes().toString(Charsets.UTF_8).also { forms += it }
                .split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val grant = codes.remove(form["code"] ?: "")
            val ok = grant != null && form["grant_type"] == "authorization_code" && form["redirect_uri"] == grant.second &&
                s256(form["code_verifier"] ?: "") == grant.first
            val body = (if (ok) """{"access_token":"${UUID.randomUUID()}","refresh_token":"${UUID.randomUUID()}","token_type":"Bearer","expires_in":3600}"""
                else """{"error":"invalid_grant"}""").toByteArray()
            x.sendResponseHeaders(if (ok) 200 else 400, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        /** Issued codes: the challenge and redirect uri each was issued for. */
        private val codes = ConcurrentHashMap<String, Pair<String, String>>()

        /** The user approves the sign-in: a new code for this challenge and redirect uri. */
        fun authorize(challenge: String, redirectUri: String): String =
            UUID.randomUUID().toString().also { codes[it] = challenge to redirectUri }

        private fun s256(verifier: String): String = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
}
