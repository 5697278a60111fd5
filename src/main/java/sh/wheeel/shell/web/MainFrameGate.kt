/*
 * Decides whether a top-level page load may go ahead, returning a refusal message or null. request
 * refuses every method but GET and otherwise defers to WebGuard.allowed, recording the URL on
 * approval. started then lets shell pages and recorded URLs through unchecked, so a load cleared
 * by request is not judged twice.
 */
package sh.wheeel.shell.web

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class MainFrameGate(private val hasCookies: (String) -> Boolean) {

    private val approved: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun request(url: String, method: String? = "GET"): String? {
        // A null method becomes empty and is refused like a form post.
        if (!(method ?: "").trim().equals("GET", ignoreCase = true)) {
            return FORM
        }
        val reason = WebGuard.allowed(url, hasCookies(url))
        if (reason == null) approve(url)
        return reason
    }

    fun started(url: String): String? {
        if (isShellPage(url)) return null
        if (approved.contains(key(url))) return null
        return request(url)
    }

    private fun approve(url: String) {
        // Bounded cache: start over once it is full.
        if (approved.size >= MAX_APPROVED) approved.clear()
        approved.add(key(url))
    }

    companion object {
        const val FORM = "pages that submit forms are refused"

        private const val MAX_APPROVED = 256

        fun isShellPage(url: String): Boolean {
            val u = url.trim().lowercase(Locale.ROOT)
            return u == "about:blank" || u.startsWith("about:blank#") || u.startsWith("data:")
        }

        /**
         * Dropping the fragment lets page#a and page#b share one approval.
         */
        private fun key(url: String): String = url.trim().substringBefore('#')
    }
}
