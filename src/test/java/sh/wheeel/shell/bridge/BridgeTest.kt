/*
 * Drives the WheeelBridge module through Host.call and checks each reply's code, message and
 * value. Every reflective call names capability "cap:1", so openSession with an allow list of
 * class patterns must come first, and closeSession ends every handle of that session. Objects
 * travel between calls as JSON handles ({"$h": n}) and class references ({"$c": name}), and
 * results come back JSON-encoded. Further tests follow a click callback out to a JavaScript event
 * and onto a mounted surface, and wait on activity results and permission grants until Host
 * answers. The last test covers screen orientation and capturing, shrinking and joining images as
 * JPEG data URLs.
 */
package sh.wheeel.shell.bridge

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import sh.wheeel.shell.host.Host

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BridgeTest {
    /**
     * A new Host per test, because JUnit makes a new instance of the class for each test method,
     * so sessions and events don't leak between tests.
     */
    private val host = Host()

    private fun bridge(method: String, vararg args: Any?) = host.call("WheeelBridge", method, JSONArray(args.toList()))
    /**
     * Passes only when the reply carries no error code; the reply's message becomes the failure
     * text, so a refusal shows why.
     */
    private fun ok(method: String, vararg args: Any?): Any? = bridge(method, *args).also { assertNull(it.message, it.code) }.value
    /**
     * Expects the bridge's own refusal code and returns its message, which the tests search for
     * the reason.
     */
    private fun refused(method: String, vararg args: Any?): String = bridge(method, *args).also { assertEquals("bridge_error", it.code) }.message!!
    /**
     * A reply that is an object handle is a JSON string whose "$h" field is the handle number used
     * by later calls.
     */
    private fun handle(json: Any?) = JSONObject(json as String).getInt("\$h")

    /**
     * The allow list is sent as a JSON string, not as a nested array.
     */
    private fun open(vararg allowed: String) = ok("openSession", "cap:1", JSONArray(allowed.toList()).toString())

    @Test
    fun sandboxedReflection() {
        open("java.lang.*", "java.io.*", "android.graphics.*")
        val sb = handle(ok("newInstance", "cap:1", "java.lang.StringBuilder", "[\"ab\"]", false))
        ok("call", "cap:1", sb, "append", "[\"cd\"]", false)
        // Results come back as JSON text, so a string result keeps its quotes.
        assertEquals("\"abcd\"", ok("call", "cap:1", sb, "toString", "[]", false))
        // With 3 and 4.5 the answer is 4.5, so the double overload of max was chosen and 3 was
        // widened.
        assertEquals("4.5", ok("callStatic", "cap:1", "java.lang.Math", "max", "[3, 4.5]", false))
        // callStatic with a field name and no arguments reads the static field.
        assertEquals("2147483647", ok("callStatic", "cap:1", "java.lang.Integer", "MAX_VALUE", "[]", false))
        assertEquals("-2147483648", ok("getField", "cap:1", "{\"\$c\":\"java.lang.Integer\"}", "MIN_VALUE", false))
        val point = handle(ok("newInstance", "cap:1", "android.graphics.Point", "[1, 2]", false))
        // A setter's reply is the JSON text null.
        assertEquals("null", ok("setField", "cap:1", "{\"\$h\":$point}", "x", "7", false))
        assertEquals("7", ok("getField", "cap:1", "{\"\$h\":$point}", "x", false))
        assertEquals("android.content.ContextWrapper", JSONObject(ok("context", "cap:1") as String).getString("cls"))

        // Each capability writes inside its own folders, beneath the roots that JavaScript is given.
        val cache = File(ok("cacheDir") as String, CapabilityDirs.nameOf("cap:1"))
        // This folder is checked at 56 though nothing was written to it, so the capability's
        // folders already exist by then.
        val files = File(ok("filesDir") as String, CapabilityDirs.nameOf("cap:1"))
        val out = handle(ok("newInstance", "cap:1", "java.io.FileOutputStream", JSONArray().put("$cache/a.txt").toString(), false))
        ok("call", "cap:1", out, "close", "[]", false)
        assertTrue(File(cache, "a.txt").isFile && files.isDirectory)
        // A sibling of the capability's folder under the shared root lies outside it.
        assertFalse(File(cache.parentFile!!.parentFile, "voice").absolutePath.startsWith(cache.parent!!))

        assertTrue(refused("newInstance", "cap:1", "java.util.ArrayList", "[]", false).contains("not in this capability's android list"))
        // The deny list wins even over a class that the "java.lang.*" pattern allows.
        assertTrue(refused("newInstance", "cap:1", "java.lang.Runtime", "[]", false).contains("deny list"))
        assertTrue(refused("callStatic", "cap:1", "java.lang.System", "exit", "[0]", false).contains("deny list"))
        // A path two levels above the capability's cache folder is refused.
        assertTrue(refused("newInstance", "cap:1", "java.io.FileOutputStream", "[\"${cache.parentFile!!.parent}/x\"]", false).contains("outside"))
        ok("release", "cap:1", sb)
        assertTrue(refused("call", "cap:1", sb, "toString", "[]", false).contains("not live"))
        ok("closeSession", "cap:1")
        // After closeSession, even the point handle, which was never released, is refused.
        assertTrue(refused("call", "cap:1", point, "toString", "[]", false).contains("no bridge session"))
    }

    @Test
    fun callbackReachesJavaScriptAndTheViewShowsOnTheSurface() {
        open("android.view.*")
        val ctx = handle(ok("context", "cap:1"))
        val view = handle(ok("newInstance", "cap:1", "android.view.View", "[{\"\$h\":$ctx}]", true))
        // The interface is implemented for the listed method names, and the reply is a handle like
        // any other object.
        val cb = handle(ok("makeCallback", "cap:1", "android.view.View\$OnClickListener", "[\"onClick\"]"))
        ok("call", "cap:1", view, "setOnClickListener", "[{\"\$h\":$cb}]", true)
        assertEquals("true", ok("call", "cap:1", view, "performClick", "[]", true))
        val e = host.events.single { it.getString("event") == "wheeelBridgeCallback" }.getJSONObject("data")
        assertEquals("onClick", e.getString("method"))
        assertEquals("$cb", e.getString("callbackId"))
        // The listener's argument is the clicked view, which reaches JavaScript under the same
        // handle it was created with.
        assertEquals(view, JSONArray(e.getString("argsJson")).getJSONObject(0).getInt("\$h"))

        // A surface id of the form "<capability>:<handle>" mounts the bridge-made view as the
        // surface's first child.
        val surface = host.mount("WheeelSurface", JSONObject().put("surface", "cap:1:$view")) as FrameLayout
        assertSame(BridgeSessions.view("cap:1:$view"), surface.getChildAt(0))
        assertEquals(View.VISIBLE, surface.getChildAt(0).visibility)
    }

    @Test
    fun activityResultPermissionsAndLandscape() {
        open("android.content.*")
        val intent = handle(ok("newInstance", "cap:1", "android.content.Intent", "[\"android.intent.action.GET_CONTENT\"]", false))
        // The reply stays pending until Host delivers the activity result, so its value is read
        // only after host.result.
        val reply = bridge("activityResult", "cap:1", intent)
        host.result(-1, "picked")
        val r = JSONObject(reply.value as String)
        assertEquals(-1, r.getInt("resultCode"))
        assertEquals("android.content.Intent", r.getJSONObject("data").getString("cls"))

        // Unlike the reflective calls, this takes no capability argument, and it doesn't settle
        // until the user answers.
        val perms = bridge("requestPermissions", "[\"android.permission.RECORD_AUDIO\", \"android.permission.CAMERA\"]")
        assertFalse(perms.settled)
        // Only RECORD_AUDIO is granted, so CAMERA is reported false.
        host.permit(listOf("android.permission.RECORD_AUDIO"))
        val p = JSONObject(perms.value as String)
        assertTrue(p.getBoolean("android.permission.RECORD_AUDIO"))
        assertFalse(p.getBoolean("android.permission.CAMERA"))

        host.activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        ok("landscape", true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.requestedOrientation)
        ok("landscape", false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
        // After host.pass, the orientation is back to unspecified, as it was before 105.
        host.pass(1600)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.requestedOrientation)
    }

    /**
     * Expects a JPEG data URL and decodes its base64 body into a bitmap.
     */
    private fun jpeg(dataUrl: Any?): Bitmap {
        val s = dataUrl as String
        assertTrue(s.startsWith("data:image/jpeg;base64,"))
        val bytes = Base64.decode(s.substringAfter(','), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    @Test
    fun captureShrinkAndJoinImages() {
        // A 200 × 100 region asked for at width 50 keeps its 2:1 shape: 50 × 25.
        val shot = jpeg(ok("captureApp", 0, 0, 200, 100, 50))
        assertEquals(50, shot.width)
        assertEquals(25, shot.height)

        val red = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        android.graphics.Canvas(red).drawRect(100f, 50f, 300f, 150f, android.graphics.Paint().apply { color = Color.RED })
        val file = File(host.activity.cacheDir, "red.png")
        file.outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The 400 × 200 PNG shrunk to width 100 becomes 100 × 50, and a path that can't be read
        // gives null at 133.
        val small = jpeg(ok("shrinkImage", "file://$file", 100))
        assertEquals(100, small.width)
        assertEquals(50, small.height)
        assertNull(ok("shrinkImage", "/no/such.png", 100))

        val url = "data:image/png;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        val joined = jpeg(ok("joinImages", JSONArray().put(url).put(url).toString(), 60))
        // With integer division the expected height is 64 + 2 × 10 = 84, and the width at 138 is
        // more than two 64-wide tiles.
        assertEquals(64 + 2 * (64 / 6), joined.height)
        assertTrue(joined.width > 2 * 64)
        // A list whose only entry isn't a picture gives null rather than an empty image.
        assertNull(ok("joinImages", "[\"data:image/png;base64,AAAA\"]", 60))
        // An entry whose base64 can't be read is skipped like one that isn't a picture.
        val one = jpeg(ok("joinImages", JSONArray().put(url).toString(), 60))
        assertEquals(one.width, jpeg(ok("joinImages", JSONArray().put(url).put("data:image/png;base64,A").toString(), 60)).width)
    }
}
