package sh.wheeel.shell.bridge

import android.view.View
import java.util.concurrent.ConcurrentHashMap

/**
 * Live bridge sessions by id, and the lookup from a `sessionId:handle` token to the
 * View it names. The token is split at its last ':'.
 */
object BridgeSessions {
    val all = ConcurrentHashMap<String, BridgeSession>()

    fun close(id: String) {
        // The session is removed before closing, so view lookups stop finding it. An unknown id
        // does nothing.
        all.remove(id)?.close()
    }

    /** The View behind a `sessionId:int` surface token, or null when the session is gone
     *  or the handle isn't a live View of this session. */
    fun view(token: String?): View? {
        if (token.isNullOrEmpty()) return null
        // Splitting at the last ':' lets session ids contain ':'. For example, "cap:1:42" names
        // session "cap:1", handle 42.
        val i = token.lastIndexOf(':')
        // This rejects a token with no ':' and one with an empty session id.
        if (i <= 0) return null
        val session = all[token.substring(0, i)] ?: return null
        val h = token.substring(i + 1).toIntOrNull() ?: return null
        // peek rather than get, so a released handle yields null instead of a refusal.
        return session.peek(h) as? View
    }
}
