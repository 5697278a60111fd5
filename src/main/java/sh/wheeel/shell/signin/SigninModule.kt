/*
 * Runs an OAuth authorization-code sign-in with PKCE in a full-screen WebView dialog and settles a
 * React Native promise with the tokens or a coded rejection. oauth reads and checks the config,
 * makes a random verifier and state, derives the challenge, and builds the authorize URL. It then
 * shows the dialog on the UI thread. A WebViewClient watches each navigation for the redirect URI
 * and stops it from loading. A matching redirect either rejects or starts exchange on a background
 * thread, whose callbacks return to the UI thread. The local finish closure and its done flag are
 * shared by every ending path, so only the first one counts.
 */
package sh.wheeel.shell.signin

import android.app.Dialog
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/**
 * WheeelSignin.oauth — runs an OAuth 2.0 sign-in (authorization code + PKCE) inside a sandboxed
 * in-app WebView, with no third-party SDK.
 *
 * The caller supplies the per-service endpoints. The redirect is intercepted before it loads, the
 * code is exchanged here (PKCE, no client secret) and only the resulting tokens are handed back.
 */
class SigninModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    /**
     * JavaScript reaches this module under this name.
     */
    override fun getName() = "WheeelSignin"

    /**
     * Returns a URL-safe Base64 string of fresh random bytes with no padding; for example, 48
     * bytes give 64 characters and 16 bytes give 22.
     */
    private fun rnd(bytes: Int): String {
        val b = ByteArray(bytes)
        SecureRandom().nextBytes(b)
        return b64url(b)
    }

    /**
     * URL_SAFE swaps '+' and '/' for '-' and '_', so the value can go in a query string unescaped,
     * and NO_WRAP keeps it on one line.
     */
    private fun b64url(b: ByteArray): String =
        Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /**
     * Builds the S256 code challenge, the SHA-256 of the verifier's ASCII bytes in padless
     * URL-safe Base64; the 32-byte digest always comes out as 43 characters.
     */
    private fun s256(verifier: String): String {
        val h = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return b64url(h)
    }

    @ReactMethod
    fun oauth(config: ReadableMap, promise: Promise) {
        // Missing or null keys come back as empty strings (see str), so the check below treats
        // them as absent.
        val authorizeUrl = str(config, "authorizeUrl")
        val tokenUrl = str(config, "tokenUrl")
        val clientId = str(config, "clientId")
        val redirectUri = str(config, "redirectUri")
        val scope = str(config, "scope")

        // scope is left out of this check; when empty, it is simply not sent.
        if (authorizeUrl.isEmpty() || tokenUrl.isEmpty() || clientId.isEmpty() || redirectUri.isEmpty()) {
            promise.reject("bad_config", "A sign-in needs authorizeUrl, tokenUrl, clientId and redirectUri.")
            return
        }
        // The dialog needs an Activity window, so the call fails early when none is current.
        val activity = ctx.currentActivity
        if (activity == null) {
            promise.reject("no_activity", "The app is not in the foreground.")
            return
        }

        // 48 bytes give a 64-character verifier, within the 43 to 128 characters PKCE allows.
        val verifier = rnd(48)
        val challenge = s256(verifier)
        // The state value is echoed back on the redirect and compared in intercept, which ties the
        // reply to this request.
        val state = rnd(16)

        val authUrl = Uri.parse(authorizeUrl).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("state", state)
            .apply { if (scope.isNotEmpty()) appendQueryParameter("scope", scope) }
            .build().toString()

        // Settle the promise exactly once, whichever way the sign-in ends (return, cancel, fail).
        var done = false
        // Runs only on the UI thread: the WebViewClient and cancel listener are called there, and
        // exchange results are posted there. So the plain done flag needs no lock.
        fun finish(dialog: Dialog, wv: WebView, block: () -> Unit) {
            if (done) return
            done = true
            // Dismiss may throw if the window has already gone; that is ignored so the WebView is
            // still destroyed and the promise still settled.
            try { dialog.dismiss() } catch (e: Exception) {}
            wv.destroy()
            block()
        }

        // WebView creation and all dialog work must happen on the main thread, while ReactMethods
        // run on the module thread.
        activity.runOnUiThread {
            val wv = WebView(activity)
            @Suppress("SetJavaScriptEnabled")
            wv.settings.apply {
                javaScriptEnabled = true   // the provider's login page needs JS
                domStorageEnabled = true
                // The page is remote and untrusted; nothing hands a file: or content: URL in.
                allowFileAccess = false
                allowContentAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                setSupportMultipleWindows(false)
                javaScriptCanOpenWindowsAutomatically = false
            }
            // Block third-party cookies for this WebView.
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, false)

            // Full-screen dialog without a title bar, on a white background.
            val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.setContentView(wv, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            wv.setBackgroundColor(Color.WHITE)

            wv.webViewClient = object : WebViewClient() {

                private fun intercept(url: String?): Boolean {
                    if (url == null || !url.startsWith(redirectUri)) return false  // a real load
                    val u = Uri.parse(url)
                    val code = u.getQueryParameter("code")
                    val err = u.getQueryParameter("error")
                    val back = u.getQueryParameter("state")
                    // The checks run in order, so a provider error is reported before state is
                    // compared, and a missing code is only reported once state matches.
                    when {
                        err != null ->
                            finish(dialog, wv) { promise.reject("denied", "Sign-in was declined: $err") }
                        back != state ->
                            finish(dialog, wv) { promise.reject("state_mismatch", "The sign-in could not be verified. Try again.") }
                        code == null ->
                            finish(dialog, wv) { promise.reject("no_code", "The sign-in did not return a code.") }
                        else ->
                            Thread {
                                // The token request does network I/O, so it runs off the UI
                                // thread. The dialog stays open until its callback calls finish.
                                exchange(tokenUrl, code, clientId, redirectUri, verifier,
                                    onOk = { res -> activity.runOnUiThread { finish(dialog, wv) { promise.resolve(res) } } },
                                    onErr = { msg -> activity.runOnUiThread { finish(dialog, wv) { promise.reject("token_failed", msg) } } })
                            }.start()
                    }
                    // Every intercepted redirect, even one that only rejects, is kept from loading
                    // in the WebView.
                    return true
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
                    intercept(request?.url?.toString())

                // Older Android versions call this String overload instead of the request-based
                // one, so both feed intercept.
                @Deprecated("older API")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
                    intercept(url)
            }
            // Fires on Back or any other cancel of the dialog. finish turns it into a no-op once
            // another path has already settled.
            dialog.setOnCancelListener {
                finish(dialog, wv) { promise.reject("cancelled", "Sign-in was cancelled.") }
            }
            dialog.show()
            // The load is started after show, so the page appears in the visible dialog.
            wv.loadUrl(authUrl)
        }
    }

    // Exchange the authorization code + PKCE verifier at the token endpoint; hand back the tokens.
    // PKCE means no client secret is needed - the verifier is the proof.
    private fun exchange(tokenUrl: String, code: String, clientId: String, redirect: String,
                         verifier: String, onOk: (WritableMap) -> Unit, onErr: (String) -> Unit) {
        try {
            // Builds an application/x-www-form-urlencoded body, with each value escaped by enc.
            val form = "grant_type=authorization_code" +
                "&code=" + enc(code) +
                "&redirect_uri=" + enc(redirect) +
                "&client_id=" + enc(clientId) +
                "&code_verifier=" + enc(verifier)
            val conn = (URL(tokenUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 20000
                readTimeout = 20000
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                setRequestProperty("Accept", "application/json")
            }
            // Writing the body and then reading responseCode sends the POST; the writer is closed
            // by use.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(form) }
            val status = conn.responseCode
            // For 4xx and 5xx replies inputStream throws, so errorStream is read; it may be null,
            // which the next line turns into an empty body.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (status !in 200..299) {
                onErr("The service refused the sign-in (HTTP $status).")
                return
            }
            // A body that is not JSON makes JSONObject throw, which the catch below turns into
            // onErr.
            val j = JSONObject(body)
            val access = j.optString("access_token", "")
            if (access.isEmpty()) {
                onErr("The service returned no access token.")
                return
            }
            val out = Arguments.createMap().apply {
                putString("accessToken", access)
                // Optional fields fall back to defaults: an empty refresh token, "Bearer", and an
                // expiresIn of 0 when expires_in is absent.
                putString("refreshToken", j.optString("refresh_token", ""))
                putString("tokenType", j.optString("token_type", "Bearer"))
                putDouble("expiresIn", j.optDouble("expires_in", 0.0))
            }
            onOk(out)
        } catch (e: Exception) {
            // Network, timeout and parse failures all end here. The exception message is used, or
            // a generic one when it has none.
            onErr(e.message ?: "The sign-in could not be completed.")
        }
    }

    /**
     * Form encoding: spaces become '+', and reserved characters become %XX in UTF-8.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Returns "" for an absent key, an explicit null, or a null string, so callers only need to
     * test isEmpty.
     */
    private fun str(m: ReadableMap, k: String): String =
        if (m.hasKey(k) && !m.isNull(k)) m.getString(k) ?: "" else ""
}
