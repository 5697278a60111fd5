package quavifen

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import sh.wheeel.shell.host.Host

/** quavifen.World driven through WheeelBridge as JavaScript drives it, shown through WheeelSurface,
 *  its Scene.Listener callbacks taken from the wheeelBridgeCallback events. Its frames run on its GL
 *  thread as host.pass lets the clock move on, a frame at a time. */
class WorldBridge {
    val host = Host()
    private val world: Int
    val view: View

    init {
        bridge("openSession", "w", "[\"quavifen.*\"]")
        val ctx = handle(bridge("context", "w"))
        world = handle(bridge("newInstance", "w", "quavifen.World", "[{\"\$h\":$ctx}]", true))
        view = (host.mount("WheeelSurface", JSONObject().put("surface", "w:$world")) as ViewGroup).getChildAt(0)
        val cb = handle(bridge("makeCallback", "w", "quavifen.Scene\$Listener", "[\"onEvents\", \"onPress\"]"))
        call("listen", JSONObject().put("\$h", cb))
    }

    private fun bridge(method: String, vararg args: Any?): Any? =
        host.call("WheeelBridge", method, JSONArray(args.toList())).also { assertNull(it.message, it.code) }.value
    private fun handle(json: Any?) = JSONObject(json as String).getInt("\$h")

    /** World's [method] with [args] (JSON texts go as strings); its answer decoded from JSON. */
    fun call(method: String, vararg args: Any): Any? =
        JSONArray("[${bridge("call", "w", world, method, JSONArray(args.toList()).toString(), true)}]").get(0)
    fun json(method: String, vararg args: Any) = JSONObject(call(method, *args) as String)
    fun where(id: String) = json("where", id)

    /** Every event the listener got from onEvents, in order. */
    fun events(t: String? = null): List<JSONObject> = callbacks("onEvents").flatMap { a ->
        JSONArray(a.getString(0)).let { e -> (0 until e.length()).map { e.getJSONObject(it) } }
    }.filter { t == null || it.optString("t") == t }
    fun presses() = callbacks("onPress").map { it.getString(0) }
    private fun callbacks(method: String) = host.events.map { it.getJSONObject("data") }
        .filter { it.optString("method") == method }.map { JSONArray(it.getString("argsJson")) }

    /** Lets frames run until [ok] holds, failing once [ms] of the clock pass first. */
    fun until(ms: Long = 5000, ok: () -> Boolean) {
        val end = SystemClock.uptimeMillis() + ms
        while (!ok()) { assertTrue("not within $ms ms", SystemClock.uptimeMillis() < end); host.pass(15) }
    }
    fun pass(ms: Long) = host.pass(ms)

    /** A finger on the World at (x, y) px, moved to (toX, toY), lifted after [held]. */
    fun touch(x: Float, y: Float, toX: Float = x, toY: Float = y, held: () -> Unit = {}) {
        fun send(action: Int, ax: Float, ay: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ax, ay, 0)).also { host.idle() }
        send(MotionEvent.ACTION_DOWN, x, y)
        if (toX != x || toY != y) send(MotionEvent.ACTION_MOVE, toX, toY)
        held()
        send(MotionEvent.ACTION_UP, toX, toY)
    }

    /** Takes the World off the screen, which ends its GL thread. */
    fun close() {
        host.mounted.forEach { (it.parent as ViewGroup).removeView(it) }
        host.idle()
        Thread.getAllStackTraces().keys.filter { it.name == "wheeel-world" }.forEach { it.join(3000) }
    }
}
