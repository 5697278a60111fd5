/*
 * Checks a URL and returns the first refusal message that applies, or null when it may load.
 * allowed tests in order: https scheme, a parseable hierarchical URI, no user info, a non-empty
 * host, not local or an IP address, and not under a protected domain. The host is trimmed,
 * stripped of trailing dots and lower-cased first.
 */
package sh.wheeel.shell.web

import java.net.URI
import java.util.Locale

object WebGuard {

    const val INVALID = "this is not a valid web address"
    const val NOT_HTTPS = "only https web pages can be shown"
    const val CREDENTIALS = "web addresses with a user name or password are refused"
    const val LOCAL = "local and IP-address pages are refused"
    const val SIGNED_IN = "this page can't be shown inside an app"

    val PROTECTED = listOf(
        "google.com",
        "accounts.youtube.com",
        "gemini.google",
        "chatgpt.com",
        "openai.com",
        "claude.ai",
        "anthropic.com",
        "perplexity.ai",
        "copilot.microsoft.com",
        "login.microsoftonline.com",
        "live.com",
        "deepseek.com",
        "grok.com",
        "x.ai",
        "meta.ai",
        "mistral.ai",
        "poe.com",
        "character.ai",
    )

    /**
     * Matches google plus a two- or three-letter code, co.xx or com.xx, as the whole host or its
     * last labels: mail.google.co.uk matches, notgoogle.de does not.
     */
    private val GOOGLE_CC = Regex("""(^|\.)google\.(?:[a-z]{2,3}|co\.[a-z]{2}|com\.[a-z]{2})$""")

    internal fun isProtected(host: String): Boolean {
        for (suffix in PROTECTED) {
            // Requiring a dot before the suffix keeps hosts that only end in the same letters from
            // matching.
            if (host == suffix || host.endsWith(".$suffix")) return true
        }
        return GOOGLE_CC.containsMatchIn(host)
    }

    fun allowed(url: String, hasCookies: Boolean = false): String? {
        val trimmed = url.trim()
        if (!trimmed.startsWith("https://", ignoreCase = true)) return NOT_HTTPS
        val uri = try {
            URI(trimmed)
        } catch (e: Exception) {
            return INVALID
        }
        if (uri.isOpaque) return INVALID
        if (uri.rawUserInfo != null) return CREDENTIALS
        val host = host(uri) ?: return INVALID
        if (isLocalOrIp(host)) return LOCAL
        if (isProtected(host)) return SIGNED_IN
        return null
    }

    private fun host(uri: URI): String? {
        val raw = uri.host ?: return null
        val host = raw.trim().trimEnd('.').lowercase(Locale.ROOT)
        return host.ifEmpty { null }
    }

    internal fun isLocalOrIp(host: String): Boolean {
        // A bracket or colon marks an IPv6 literal; a name without a dot, such as a bare machine
        // name, is treated as local.
        if (host.startsWith("[")) return true
        if (host.contains(':')) return true
        if (host == "localhost" || host.endsWith(".localhost")) return true
        if (!host.contains('.')) return true
        // A numeric or hex last label means the host is an IP address.
        val tail = host.substringAfterLast('.')
        if (tail.isNotEmpty() && tail.all(Char::isDigit)) return true
        // 0x7f counts as hex; a bare 0x also returns true, since all() holds on the empty rest.
        if (tail.startsWith("0x")) {
            return tail.drop(2).all { it.isDigit() || it in 'a'..'f' }
        }
        return false
    }
}
