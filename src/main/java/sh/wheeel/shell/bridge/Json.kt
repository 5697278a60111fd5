package sh.wheeel.shell.bridge

import org.json.JSONObject

object Json {
  /** The JSON text of an encoded value; JSONObject.NULL and null read as `null`. */
  fun stringify(v: Any?): String = when (v) {
    null, JSONObject.NULL -> "null"
    is String -> JSONObject.quote(v)
    is Number -> JSONObject.numberToString(v)
    else -> v.toString()
  }
}
