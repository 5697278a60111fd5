/*
 * Runs WheeelSignin's oauth through the test Host against a local TokenEndpoint, scripting the
 * sign-in page's answer with a device signin line before each call. Tests check the reply's value
 * or error code and the forms the endpoint received; the endpoint is stopped after each test.
 */
package sh.wheeel.shell

import com.facebook.react.bridge.ReadableMap
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.wheeel.shell.host.Host
import sh.wheeel.shell.host.TokenEndpoint

@RunWith(RobolectricTestRunner::class)
class SigninTest {
    private val tokens = TokenEndpoint()
    private val host = Host()

    @After fun stop() = tokens.stop()

    /** Signs in, the sign-in page answering [answer], with a config lacking the keys [without]. */
    private fun oauth(answer: String?, vararg without: String): Host.Reply {
        // A null answer scripts nothing, for configs rejected before any page opens.
        answer?.let { host.line("device signin $it") }
        val config = JSONObject().put("authorizeUrl", "https://auth.example/authorize").put("tokenUrl", tokens.url)
            .put("clientId", "app").put("redirectUri", "sh.wheeel.shell:/cb")
        // Removing a key such as clientId makes the config invalid.
        without.forEach { config.remove(it) }
        return host.call("WheeelSignin", "oauth", JSONArray().put(config))
    }

    @Test
    fun oauthTradesTheRedirectsCodeForTokens() {
        // The token endpoint answers only when the verifier's S256 is the challenge the page was sent.
        val tokens = (oauth("allow").value as ReadableMap).toHashMap()
        assertEquals(setOf("accessToken", "refreshToken", "tokenType", "expiresIn"), tokens.keys)
        assertEquals("Bearer", tokens["tokenType"])
        assertEquals(3600.0, tokens["expiresIn"])
        // this.tokens reaches the endpoint field, which the local map named tokens hides. Exactly
        // one form reached the endpoint, and its client_id is the config's.
        assertEquals("app", URLDecoder.decode(Regex("client_id=([^&]*)").find(this.tokens.forms.single())!!.groupValues[1], "UTF-8"))
    }

    @Test
    fun oauthRejectsABadConfigAForgedStateADenialACancelAndARefusedExchange() {
        assertEquals("bad_config", oauth(null, "clientId").code)
        assertEquals("state_mismatch", oauth("code=c0de&state=forged").code)
        assertEquals("denied", oauth("error=access_denied").code)
        assertEquals("cancelled", oauth("back").code)
        // None of the four failures above reached the endpoint. The code the endpoint never issued
        // does reach it, and its refusal gives token_failed.
        assertEquals(0, tokens.forms.size)
        assertEquals("token_failed", oauth("code=never-issued").code)
    }
}
