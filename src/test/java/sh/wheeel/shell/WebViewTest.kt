/*
 * Mounts WheeelWebView with several source values and checks through the WebView shadow whether
 * each page was loaded or replaced by a refusal page that states the reason.
 */
package sh.wheeel.shell

import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sh.wheeel.shell.host.Host
import sh.wheeel.shell.web.MainFrameGate
import sh.wheeel.shell.web.WebGuard

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    @Test
    fun sourceLoadsHttpsPagesWithTheirRefererAndShowsWhyOthersAreRefused() {
        val host = Host()
        val page = shadowOf(host.mount("WheeelWebView", JSONObject().put("source", " https://example.org/a ")) as WebView)
        // The source is trimmed of spaces before loading, and the load carries the shell's own
        // Referer.
        assertEquals("https://example.org/a", page.lastLoadedUrl)
        assertEquals(mapOf("Referer" to "https://sh.wheeel.shell"), page.lastAdditionalHttpHeaders)
        // A form the page posts in its main frame is refused.
        host.line("device web POST https://example.org/form")
        // The posted form is answered with a refusal page holding MainFrameGate.FORM.
        assertEquals(true, page.lastLoadDataWithBaseURL.data.contains(MainFrameGate.FORM))
        // Plain http, a local host name, a private address, a URL with user info and a signed-in
        // service are each refused without loading; the refusal text holds the matching WebGuard
        // reason.
        for ((url, why) in listOf("http://example.org/" to WebGuard.NOT_HTTPS, "https://localhost/" to WebGuard.LOCAL,
                "https://192.168.1.2/" to WebGuard.LOCAL, "https://me:pw@example.org/" to WebGuard.CREDENTIALS,
                "https://mail.google.com/" to WebGuard.SIGNED_IN)) {
            val refused = shadowOf(host.mount("WheeelWebView", JSONObject().put("source", url)) as WebView)
            assertNull(url, refused.lastLoadedUrl)
            assertEquals(url, true, refused.lastLoadDataWithBaseURL.data.contains(why))
        }
    }
}
