package quavifen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertNull
import sh.wheeel.shell.bridge.BridgeSessions
import sh.wheeel.shell.bridge.CapabilityDirs
import sh.wheeel.shell.host.Host

/** JavaScript's side of the engine jobs: one bridge session "s", a Scene shown through WheeelSurface,
 *  the display's frames, a finger, and Synth.tee's capture. */
open class Bench {
    val host = Host()
    lateinit var view: View
    lateinit var shot: Bitmap

    fun bridge(method: String, vararg args: Any?): Any? =
        host.call("WheeelBridge", method, JSONArray(args.toList())).also { assertNull(it.message, it.code) }.value
    fun h(json: Any?) = (json as? JSONObject ?: JSONObject(json as String)).getInt("\$h")
    fun ref(handle: Int) = JSONObject().put("\$h", handle)
    fun open(vararg allowed: String) = bridge("openSession", "s", JSONArray(allowed.toList()).toString())
    fun new(cls: String, vararg args: Any?) = h(bridge("newInstance", "s", cls, JSONArray(args.toList()).toString(), true))
    /** A call's answer, decoded from its JSON. */
    fun call(handle: Int, method: String, vararg args: Any?): Any? =
        JSONArray("[" + bridge("call", "s", handle, method, JSONArray(args.toList()).toString(), true) + "]").get(0)
    fun static(cls: String, name: String) = h(bridge("getField", "s", "{\"\$c\":\"$cls\"}", name, false))
    val dir get() = File(bridge("cacheDir") as String, CapabilityDirs.nameOf("s")).apply { mkdirs() }

    /** A Scene with a 200x100 board, shown through the surface view manager. */
    fun scene(): Int {
        open("quavifen.*", "java.io.*")
        val s = new("quavifen.Scene", ref(h(bridge("context", "s"))))
        host.mount("WheeelSurface", JSONObject().put("surface", "s:$s"))
        view = BridgeSessions.view("s:$s")!!
        shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        call(s, "size", 200, 100)
        return s
    }

    /** A Scene.Listener whose callbacks reach JavaScript. */
    fun listen(s: Int) = call(s, "listen", ref(h(bridge("makeCallback", "s", "quavifen.Scene\$Listener",
        "[\"onDown\",\"onUp\",\"onPress\",\"onSwipe\",\"onEvents\"]"))))
    /** The first argument of each callback [method] that reached JavaScript. */
    fun heard(method: String) = host.events.filter { it.getString("event") == "wheeelBridgeCallback" }
        .map { it.getJSONObject("data") }.filter { it.getString("method") == method }
        .map { JSONArray(it.getString("argsJson")).getString(0) }
    fun events() = heard("onEvents").flatMap { a -> JSONArray(a).let { e -> (0 until e.length()).map { e.getJSONObject(it) } } }

    /** Display frames, each over 1/30 s apart: the physics steps its full cap each frame. */
    fun frame(n: Int = 1) = repeat(n) {
        Thread.sleep(34); host.pass(16)
        shot.eraseColor(0); view.draw(Canvas(shot))
    }
    val u get() = minOf(view.width / 200f, view.height / 100f)
    fun sx(x: Float) = x * u + (view.width - 200 * u) / 2
    fun sy(y: Float) = y * u + (view.height - 100 * u) / 2
    /** The drawn pixel at a board point. */
    fun px(x: Number, y: Number) = shot.getPixel(sx(x.toFloat()).toInt(), sy(y.toFloat()).toInt())
    /** A finger at a board point. */
    fun touch(action: Int, x: Number, y: Number) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, sx(x.toFloat()), sy(y.toFloat()), 0))
        host.idle()
    }
    fun where(s: Int, id: String) = JSONObject(call(s, "where", id) as String)

    /** Sends every Synth's mix to a file in the session's folder, through the bridge. */
    fun tee(): File {
        val f = File(dir, "tee.raw").apply { delete() }
        call(static("quavifen.Synth", "Companion"), "setTee", ref(new("java.io.File", f.path)))
        return f
    }
    /** The left channel of the capture once every synth thread has ended: records of an 8-byte stamp and 441 stereo frames. */
    fun capture(f: File): ShortArray {
        val end = System.currentTimeMillis() + 5000
        while (Thread.getAllStackTraces().keys.any { it.name == "wheeel-synth" } && System.currentTimeMillis() < end) Thread.sleep(20)
        val b = java.nio.ByteBuffer.wrap(f.readBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        val out = ShortArray(b.capacity() / (8 + 1764) * 441)
        var i = 0
        while (b.remaining() >= 8 + 1764) { b.position(b.position() + 8); repeat(441) { out[i++] = b.short; b.short } }
        return out
    }
}
