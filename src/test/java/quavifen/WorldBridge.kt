package quavifen

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import org.json.JSONObject
import org.junit.Assert.assertTrue

/** quavifen.World driven through WheeelBridge as JavaScript drives it, shown through WheeelSurface,
 *  its Scene.Listener callbacks taken from the wheeelBridgeCallback events. Its frames run on its GL
 *  thread as host.pass lets the clock move on, a frame at a time. */
class WorldBridge : Bench() {
    private val world: Int

    init {
        open("quavifen.*")
        world = new("quavifen.World", ref(h(bridge("context", "s"))))
        view = (host.mount("WheeelSurface", JSONObject().put("surface", "s:$world")) as ViewGroup).getChildAt(0)
        val cb = h(bridge("makeCallback", "s", "quavifen.Scene\$Listener", "[\"onEvents\", \"onPress\"]"))
        call("listen", ref(cb))
    }

    /** World's [method] with [args] (JSON texts go as strings); its answer decoded from JSON. */
    fun call(method: String, vararg args: Any): Any? = call(world, method, *args)
    fun json(method: String, vararg args: Any) = JSONObject(call(method, *args) as String)
    fun where(id: String) = json("where", id)

    /** The events of type [t] the listener got from onEvents, in order. */
    fun events(t: String): List<JSONObject> = events().filter { it.optString("t") == t }
    fun presses() = heard("onPress")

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
