package sh.wheeel.shell

import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import com.facebook.react.bridge.ReadableMap
import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sh.wheeel.shell.host.Host
import sh.wheeel.shell.host.TokenEndpoint

@RunWith(RobolectricTestRunner::class)
class SigninTest {
    private val tokens = TokenEndpoint()
    private val host = Host()

    @After fun stop() = tokens.stop()

    /** Signs in, the sign-in page answering [answer], with a config lacking the keys [without]. */
    private fun oauth(answer: String?, vararg without: String): Host.Reply {
        answer?.let { host.line("device signin $it") }
        val config = JSONObject().put("authorizeUrl", "https://auth.example/authorize").put("tokenUrl", tokens.url)
            .put("clientId", "app").put("redirectUri", "sh.wheeel.shell:/cb")
        without.forEach { config.remove(it) }
        return host.call("WheeelSignin", "oauth", JSONArray().put(config))
    }

    @Test
    fun oauthTradesTheRedirectsCodeForTokens() {
        val reply = oauth("code=c0de")
        assertEquals(mapOf("accessToken" to "at-1", "refreshToken" to "rt-1", "tokenType" to "Bearer", "expiresIn" to 3600.0),
            (reply.value as ReadableMap).toHashMap())
        // The token endpoint got the code and the verifier whose S256 is the challenge the page was sent.
        val form = tokens.forms.single().split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        assertEquals(listOf("authorization_code", "c0de", "app", "sh.wheeel.shell:/cb"), listOf("grant_type", "code", "client_id", "redirect_uri").map(form::get))
        val page = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val digest = MessageDigest.getInstance("SHA-256").digest(form["code_verifier"]!!.toByteArray())
        assertEquals(Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING),
            android.net.Uri.parse(shadowOf(page).lastLoadedUrl).getQueryParameter("code_challenge"))
    }

    @Test
    fun oauthRejectsABadConfigAForgedStateADenialACancelAndARefusedExchange() {
        assertEquals("bad_config", oauth(null, "clientId").code)
        assertEquals("state_mismatch", oauth("code=c0de&state=forged").code)
        assertEquals("denied", oauth("error=access_denied").code)
        assertEquals("cancelled", oauth("back").code)
        assertEquals(0, tokens.forms.size)
        tokens.status = 400
        assertEquals("token_failed", oauth("code=c0de").code)
    }
}
