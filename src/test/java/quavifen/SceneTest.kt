/*
 * Drives a Scene through the bridge as JavaScript would, drawing frames into a bitmap and reading
 * pixels at board points. The tests cover layout and easing, physics with touch controls and
 * events, camera and mood effects, touch widgets and sound. Each starts from scene(), so every
 * test sets up its own session and view; frame() advances host time by 16 ms and redraws, so pixel
 * checks follow a frame.
 */
package quavifen

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SceneTest : Bench() {
    private fun items(vararg json: String) = "[" + json.joinToString(",") + "]"

    @Test
    fun boardLayoutAndEasing() {
        val s = scene()
        // A white 16 by 16 sprite with a green 8 by 8 middle, sent as a PNG data URL.
        val sprite = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        for (x in 4 until 12) for (y in 4 until 12) sprite.setPixel(x, y, Color.GREEN)
        val png = ByteArrayOutputStream().also { sprite.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        call(s, "picture", "hero", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), 1)
        call(s, "apply", items(
            """{"id":"a","x":40,"y":50,"w":20,"h":20,"color":"#ff0000","z":2}""",
            """{"id":"b","shape":"oval","x":50,"y":50,"w":20,"h":20,"color":"#0000ff","z":1}""",
            """{"id":"t","shape":"text","text":"W","size":30,"x":100,"y":20,"color":"#ffffff"}""",
            """{"id":"i","image":"hero","x":150,"y":70,"w":20,"h":20}"""))
        frame()
        assertEquals(Color.RED, px(45, 50))   // a is above b though pushed first
        // a covers x 30..50 and b 40..60, so x 57 shows only b.
        assertEquals(Color.BLUE, px(57, 50))
        assertEquals(Color.GREEN, px(150, 70))
        // The white W is looked for anywhere near (100, 20); empty board reads 0, the erased
        // bitmap.
        assertTrue((80..120).any { x -> (10..30).any { y -> px(x, y) == Color.WHITE } })
        assertEquals(0, px(150, 20))

        call(s, "apply", items("""{"id":"a","x":100,"ms":1000}"""))
        // where reports the target at once, while the drawing eases toward it.
        assertEquals(100.0, where(s, "a").getDouble("x"), 0.0)
        // 484 ms plus the frame's 16 make 500, half of the 1000 ms ease from x 40.
        host.pass(484)
        frame()   // halfway: a is drawn at x 70
        assertEquals(Color.RED, px(77, 50))
        assertEquals(Color.BLUE, px(57, 50))
        frame(20)
        // After the ease a spans 90..110, so x 107 is red; the look by 20 then shows it at 70..90.
        assertEquals(Color.RED, px(107, 50))
        call(s, "look", 20, 0)   // the first look jumps
        frame()
        assertEquals(Color.RED, px(87, 50))
        assertEquals(0, px(107, 50))

        call(s, "apply", items("""{"id":"b","remove":true}"""))
        frame()
        // With the look, board x 37 shows world x 57, where b was.
        assertEquals(0, px(37, 50))
        call(s, "clear")
        call(s, "apply", items("""{"id":"a"}"""))   // the first push after clear drops what it leaves out
        assertEquals("{}", call(s, "where", "t"))
        assertEquals(100.0, where(s, "a").getDouble("x"), 0.0)
        call(s, "clear")
        // A clear with no push after it drops every item once 200 ms pass.
        host.pass(200)
        assertEquals("{}", call(s, "where", "a"))
    }

    @Test
    fun physicsControlAndEvents() {
        val s = scene()
        listen(s)
        // The physics world is 400 wide, twice the board.
        call(s, "physics", """{"gravity":600,"width":400,"height":100}""")
        // Row 4 spans y 80..100 and its gap at columns 5..7 leaves x 100..160 open.
        call(s, "tiles", """{"rows":["","","","","#####...############"],"size":20,"legend":{"#":{"solid":true,"color":"#0000ff","tag":"ground"}}}""")
        call(s, "apply", items(
            """{"id":"p","body":"dynamic","x":30,"y":50,"w":10,"h":10,"color":"#00ff00"}""",
            """{"id":"coin","sensor":true,"tag":"coin","x":60,"y":75,"w":10,"h":10}""",
            """{"id":"rock","body":"dynamic","x":130,"y":20,"w":10,"h":10}""",
            """{"id":"roof","solid":true,"x":300,"y":30,"w":40,"h":10}""",
            """{"id":"ball","body":"dynamic","x":300,"y":60,"w":10,"h":10,"vy":-300}""",
            """{"id":"q","body":"dynamic","gravity":0,"x":250,"y":50,"w":10,"h":10,"color":"#ff00ff"}""",
            """{"id":"R","press":true,"fixed":true,"x":180,"y":15,"w":20,"h":20}""",
            """{"id":"J","press":true,"fixed":true,"x":20,"y":15,"w":20,"h":20}"""))
        call(s, "control", """{"id":"p","right":"R","left":"L","jump":"J"}""")
        frame(20)
        assertEquals(Color.BLUE, px(10, 90))
        val p = where(s, "p")
        // p rests with its centre at 75: the ground top at 80 less half its height of 10.
        assertEquals(75.0, p.getDouble("y"), 0.01)
        assertTrue(p.getBoolean("grounded"))
        // single fails unless exactly one event matches, so each check also rules out repeats.
        fun event(t: String, a: String) = events().single { it.getString("t") == t && it.getString("a") == a }
        assertEquals("ground", event("land", "p").getString("tagB"))
        // The ball starts at y 60 moving up and meets the roof above it.
        assertEquals("roof", event("bump", "ball").getString("b"))
        // rock falls through the gap at x 100..160 and leaves the world.
        event("out", "rock")

        touch(ACTION_DOWN, 180, 15)
        frame(10)
        touch(ACTION_UP, 180, 15)
        // Holding R for ten frames sets vx to 100 and carries p past the coin sensor at x 60.
        assertEquals(100.0, where(s, "p").getDouble("vx"), 0.0)
        assertTrue(where(s, "p").getDouble("x") > 50)
        assertEquals("coin", event("touch", "p").getString("tagB"))
        touch(ACTION_DOWN, 20, 15)
        frame()
        touch(ACTION_UP, 20, 15)
        assertTrue(where(s, "p").getDouble("vy") < 0)
        assertFalse(where(s, "p").getBoolean("grounded"))

        call(s, "run", false)
        val y = where(s, "p").getDouble("y")
        frame(3)
        assertEquals(y, where(s, "p").getDouble("y"), 0.0)
        call(s, "run", true)

        // q has gravity 0, so holding J moves it straight up at its speed of 60.
        call(s, "control", """{"id":"q","type":"topdown","up":"J","speed":60}""")
        call(s, "follow", """{"id":"q","lead":0}""")
        touch(ACTION_DOWN, 20, 15)
        frame(3)
        touch(ACTION_UP, 20, 15)
        assertEquals(-60.0, where(s, "q").getDouble("vy"), 0.0)
        assertTrue(where(s, "q").getDouble("y") < 50)
        // the camera keeps q at the board's centre: 250 less 150
        assertEquals(Color.MAGENTA, px(100, where(s, "q").getDouble("y")))
    }

    @Test
    fun cameraAndMoodEffects() {
        val s = scene()
        // bg, with no color, fills the board in white; k moves at 60 units a second.
        call(s, "apply", items("""{"id":"bg","x":100,"y":50,"w":200,"h":100}""",
            """{"id":"dot","x":100,"y":60,"w":10,"h":10,"color":"#00ff00"}""",
            """{"id":"k","body":"kinematic","vx":60,"x":20,"y":90,"w":4,"h":4}"""))
        frame()
        assertEquals(Color.WHITE, px(100, 30))
        call(s, "effects", """{"night":1}""")
        frame()
        assertTrue(Color.red(px(100, 30)) < 100)
        // Vignette keeps the centre white and dims only the edge, here (2, 2).
        call(s, "effects", """{"night":0,"vignette":1}""")
        frame()
        assertEquals(Color.WHITE, px(100, 30))
        assertTrue(Color.red(px(2, 2)) < 150)
        call(s, "effects", """{"vignette":0,"weather":"rain"}""")
        frame(2)
        // Rain is counted as bluish pixels over a 2-unit grid of the board.
        val wet = (0 until 200 step 2).sumOf { x -> (0 until 100 step 2).count { y -> px(x, y).let { Color.red(it) < 245 && Color.blue(it) > 245 } } }
        assertTrue(wet > 20)
        call(s, "effects", """{"weather":"none"}""")
        call(s, "burst", """{"x":30,"y":30,"n":20,"color":"#ff0000","size":4}""")
        frame()
        // The burst's red particles are looked for in the 60 by 60 corner round (30, 30).
        assertTrue((0 until 60).any { x -> (0 until 60).any { y -> px(x, y).let { Color.red(it) > 200 && Color.green(it) < 150 } } })
        call(s, "flash", "#0000ff", 1000)
        frame()
        assertTrue(px(170, 70).let { Color.blue(it) > 200 && Color.red(it) < 120 })
        // After 30 more frames the 1000 ms flash has gone.
        frame(30)
        assertEquals(Color.WHITE, px(170, 70))

        // The view column of the dot's first green pixel, in view pixels rather than board units.
        fun dotLeft() = (0 until view.width).first { shot.getPixel(it, sy(60f).toInt()) == Color.GREEN }
        val still = dotLeft()
        call(s, "shake", 1000)
        val shaken = (1..3).map { frame(); dotLeft() }
        assertTrue(shaken.any { it != still })
        call(s, "shake", 0)

        fun kMoves(): Double { val x = where(s, "k").getDouble("x"); frame(6); return where(s, "k").getDouble("x") - x }
        // Six frames at the 1/30 s step cap are 0.2 s, so 60 units a second give 12; slow at 0.25
        // gives 3.
        assertEquals(12.0, kMoves(), 0.05)
        call(s, "slow", 0.25, 5000)
        assertEquals(3.0, kMoves(), 0.05)

        // The dot spans 95..105; doubled about x 100 it spans 90..110, so after 20 frames x 108
        // turns green.
        assertEquals(Color.WHITE, px(108, 60))
        call(s, "zoom", 2)
        frame(20)
        assertEquals(Color.GREEN, px(108, 60))
    }

    @Test
    fun touchInputReachesTheListener() {
        val s = scene()
        listen(s)
        // fire is a button, st a stick and pd a pad, each found by board point.
        call(s, "apply", items("""{"id":"fire","press":true,"x":40,"y":50,"w":20,"h":20}""",
            """{"id":"st","stick":true,"x":100,"y":50,"w":40,"h":40}""",
            """{"id":"pd","pad":true,"x":170,"y":50,"w":40,"h":80}"""))
        frame()
        touch(ACTION_DOWN, 40, 50)
        assertEquals(true, call(s, "isHeld", "fire"))
        touch(ACTION_UP, 40, 50)
        assertEquals(false, call(s, "isHeld", "fire"))
        assertEquals(listOf("fire"), heard("onDown"))
        assertEquals(listOf("fire"), heard("onPress"))
        assertEquals(listOf("fire"), heard("onUp"))

        // 10 right of the 40-wide stick's centre is half its reach of 20, so x reads 0.5, and
        // st_knob moves with it.
        touch(ACTION_DOWN, 110, 50)
        assertEquals("[0.5,0]", call(s, "stick", "st").toString())
        assertEquals(106.0, where(s, "st_knob").getDouble("x"), 0.01)
        // 30 above the centre is past the reach, so y clamps to -1.
        touch(ACTION_MOVE, 100, 20)
        assertEquals("[0,-1]", call(s, "stick", "st").toString())
        touch(ACTION_UP, 100, 20)
        assertEquals("[0,0]", call(s, "stick", "st").toString())

        touch(ACTION_DOWN, 170, 50)
        // 30 / u board units is 30 view pixels; padTake gives the drag in dp, view pixels over
        // density, then resets to zero.
        touch(ACTION_MOVE, 170 + 30 / u, 40)
        touch(ACTION_UP, 170 + 30 / u, 40)
        val d = view.resources.displayMetrics.density
        assertEquals(JSONArray().put(30 / d).put(-10 * u / d).toString(), call(s, "padTake", "pd").toString())
        assertEquals("[0,0]", call(s, "padTake", "pd").toString())
        assertEquals(listOf("fire", "pd"), heard("onPress"))   // the stick was let go off it

        touch(ACTION_DOWN, 20, -40)   // off the board: no button
        // A 100-unit move right, ending off the board, reads as a right swipe.
        touch(ACTION_UP, 120, -30)
        assertEquals(listOf("right"), heard("onSwipe"))
    }

    @Test
    fun soundSettingsAndMusic() {
        val s = scene()
        val tee = tee()
        // Fields left out keep their defaults, so effectsOn reads true.
        call(s, "volume", """{"music":0.5,"effects":0.25,"musicOn":false}""")
        assertEquals(JSONObject("""{"music":0.5,"effects":0.25,"musicOn":false,"effectsOn":true}""").toString(),
            JSONObject(call(s, "volumes") as String).toString())
        // With sound off a beep writes nothing, so the tee file is never made.
        call(s, "sound", false)
        call(s, "beep", "jump")
        assertFalse(tee.exists())
        call(s, "sound", true)
        call(s, "beep", "jump")
        assertTrue(capture(tee).any { it != 0.toShort() })
        tee.delete()
        call(s, "music", """{"bpm":120,"melody":"A4:1"}""")   // music is off: the tune is silent
        Thread.sleep(200)
        call(s, "music", "{}")
        assertTrue(capture(tee).all { it == 0.toShort() })

        val bytes = ByteArray(64) { it.toByte() }
        fun player() = shadowOf(host.players.single())
        call(s, "track", "song", "data:audio/mp4;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
        // The track's bytes land in a single file under the cache's wheeel-music folder.
        val file = File(view.context.cacheDir, "wheeel-music").listFiles()!!.single()
        assertTrue(file.readBytes().contentEquals(bytes))
        call(s, "volume", """{"musicOn":true}""")
        call(s, "music", """{"track":"song","volume":0.8}""")
        host.pass(1200)
        assertEquals(DataSource.toDataSource(file.path), player().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, player().state)
        // 0.4 is the track's 0.8 times the music volume of 0.5.
        assertEquals(0.4f, player().leftVolume, 0.001f)
        // Turning sound off pauses the player and turning it on starts it again.
        call(s, "sound", false)
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().state)
        call(s, "sound", true)
        assertEquals(ShadowMediaPlayer.State.STARTED, player().state)
        call(s, "music", """{"track":""}""")
        assertEquals(0.34f, player().leftVolume, 0.001f)   // fading from where it was
        host.pass(500)
        // Clearing the track fades it out, and after 500 ms the player is released.
        assertEquals(ShadowMediaPlayer.State.END, player().state)
    }
}
