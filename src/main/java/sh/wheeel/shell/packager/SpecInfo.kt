package sh.wheeel.shell.packager

import org.json.JSONException
import org.json.JSONObject

/** What the packager reads from an app spec: a JSON object, its `permissions` a list of names. */
object SpecInfo {
    /**
     * Why [spec] may not be packaged, or null when it may. An app made from a spec carries
     * [embedded] and packages nothing; only the builder, which carries none, does.
     */
    fun refusal(embedded: String?, spec: String): String? {
        if (embedded != null) return "this app was made from a spec and cannot package apps"
        return try {
            JSONObject(spec)
            null
        } catch (e: JSONException) {
            "the spec is not a JSON object"
        }
    }

    /**
     * The full android.permission names in the spec's `permissions`, or null when it has none,
     * which keeps the template's list.
     */
    fun permissions(spec: String): Set<String>? {
        val list = JSONObject(spec).optJSONArray("permissions") ?: return null
        return (0 until list.length()).map { list.getString(it) }.toSet()
    }
}
