/*
 * Provides a React Native view that shows one web page in a locked-down Android WebView. The
 * source prop is checked up front with WebGuard, and a blocked URL gets a small HTML refusal page
 * instead. After that, GuardedClient checks every main-frame navigation through a MainFrameGate at
 * link navigation, request interception and page start. Dropping the view or losing its renderer
 * detaches and destroys the WebView.
 */
package sh.wheeel.shell.web

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Build
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection

class WebViewManager : SimpleViewManager<WebView>() {

    override fun getName(): String = "WheeelWebView"

    @SuppressLint("SetJavaScriptEnabled")
    override fun createViewInstance(context: ThemedReactContext): WebView {
        val view = WebView(context)
        with(view.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            mediaPlaybackRequiresUserGesture = true
            setGeolocationEnabled(false)
            // The Safe Browsing setting exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
        }
        // Third-party cookies are set per WebView, so this runs for each new instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
        view.webViewClient = GuardedClient()
        view.webChromeClient = QuietChrome()
        return view
    }

    @ReactProp(name = "source")
    fun setSource(view: WebView, source: String?) {
        val url = source?.trim().orEmpty()
        // The tag holds the last applied source, so a re-render with the same prop does not
        // reload. An empty source resets to about:blank, which the gate treats as a shell page.
        if (url == view.getTag(SOURCE_TAG)) return
        view.setTag(SOURCE_TAG, url)
        if (url.isEmpty()) {
            view.loadUrl("about:blank")
            return
        }
        val refusal = refusal(url)
        if (refusal != null) {
            showRefusal(view, refusal)
            return
        }
        // The Referer names the app's package as an https origin.
        view.loadUrl(
            url,
            mapOf("Referer" to "https://${view.context.packageName}"),
        )
    }

    override fun onDropViewInstance(view: WebView) {
        super.onDropViewInstance(view)
        // If any step throws, the remaining steps are skipped quietly instead of the exception
        // propagating.
        runCatching {
            view.stopLoading()
            (view.parent as? ViewGroup)?.removeView(view)
            view.webChromeClient = null
            view.loadUrl("about:blank")
            view.removeAllViews()
            view.destroy()
        }
    }

    internal class GuardedClient : WebViewClient() {
        private val gate = MainFrameGate(::hasCookies)

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Sub-frames are left to WebView. Returning true cancels the navigation once the
            // refusal page is loading.
            if (!request.isForMainFrame) return false
            val refusal = gate.request(request.url.toString(), request.method) ?: return false
            showRefusal(view, refusal)
            return true
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse? {
            // This runs off the UI thread and shares the gate's concurrent set with the other
            // hooks. A refused main-frame request is answered with a 403 page and never reaches
            // the network.
            if (!request.isForMainFrame) return null
            val refusal = gate.request(request.url.toString(), request.method) ?: return null
            return WebResourceResponse(
                "text/html",
                "utf-8",
                HttpURLConnection.HTTP_FORBIDDEN,
                "Refused",
                emptyMap(),
                ByteArrayInputStream(refusalHtml(refusal).toByteArray(Charsets.UTF_8)),
            )
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // A refusal page loaded with a null base URL starts as about:blank, so it passes here
            // as a shell page.
            val refusal = gate.started(url.orEmpty()) ?: return
            view.stopLoading()
            showRefusal(view, refusal)
        }

        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail,
        ): Boolean {
            // Returning true marks the crash as handled so the app is not killed. The dead view
            // cannot be reused, so it is destroyed.
            runCatching {
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
            }
            return true
        }
    }

    private class QuietChrome : WebChromeClient() {
        /**
         * Every web permission request is denied, and location is refused without the answer being
         * remembered.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            request.deny()
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback,
        ) {
            callback.invoke(origin, false, false)
        }
    }

    companion object {
        private val SOURCE_TAG = "wheeel.web.source".hashCode()

        private fun hasCookies(url: String): Boolean {
            // A failing cookie lookup counts as no cookies.
            val cookies = runCatching { CookieManager.getInstance().getCookie(url) }.getOrNull()
            return !cookies.isNullOrBlank()
        }

        private fun refusal(url: String): String? =
            WebGuard.allowed(url, hasCookies = hasCookies(url))

        private fun refusalHtml(reason: String): String =
            "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width\">" +
                "<style>body{margin:0;padding:16px;font:14px sans-serif;color:#555;background:#f4f4f4}</style></head>" +
                "<body><p>This page cannot be shown: ${escape(reason)}.</p></body></html>"

        private fun showRefusal(view: WebView, reason: String) {
            view.loadDataWithBaseURL(null, refusalHtml(reason), "text/html", "utf-8", null)
        }

        /**
         * The ampersand is replaced first so the entities added later are not escaped twice.
         */
        private fun escape(text: String): String = text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
    }
}
