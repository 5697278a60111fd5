/*
 * Drives quavifen.World through WorldBridge the way a script would. Each test loads a grid map,
 * places things with apply JSON, then polls where, stats and the listener's events until the GL
 * thread's frames reach the expected state. Each map character becomes a 2-unit cell centred at 2
 * × index + 1, so the positions in the asserts follow from the row strings. Waits use until, which
 * fails after its time limit, or pass, which only lets the clock run. Each test gets a fresh
 * bridge, and closing it afterwards ends its render thread.
 */
package quavifen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.util.DataSource

/** quavifen.World's jobs as JavaScript does them: through WheeelBridge, shown through WheeelSurface. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WorldTest {
    /**
     * A new World, view and listener for each test; close takes the view off screen and joins the
     * GL thread before the next test builds another.
     */
    private val w = WorldBridge()
    @After fun close() = w.close()

    // a 10 x 3 cell room, cells of 2: open from x 2 to 22 and z 2 to 8
    private val room = "{'rows':['############','#S.........#','#..........#','#..........#','############']}"
    /**
     * Reads one integer counter, such as things, draws, triangles or fps, from World's stats
     * answer.
     */
    private fun stat(key: String) = w.json("stats").getInt(key)
    private fun x(id: String) = w.where(id).getDouble("x")
    /**
     * Loads the 10 x 3 room, places the things in ids and gives control to me, so every caller
     * includes an entity with id me.
     */
    private fun play(ids: String) { w.call("map", room); w.call("apply", ids); w.call("control", "{'id':'me'}") }
    /**
     * A dynamic box on the room's middle row at x 3 with yaw 90, the yaw the camera tests wait for
     * once the eye follows me.
     */
    private val me = "{'id':'me','kind':'box','body':'dynamic','x':3,'z':5,'yaw':90}"

    @Test
    fun buildsALevel() {
        // Crates sit in column 3 of rows 1 and 2, so crate2 is centred at z 2 × 2 + 1 = 5. The
        // grid is 7 wide and 4 tall, and S in column 1 gives the start (3, 3).
        val m = w.json("map", "{'rows':['#######','#S.c..#','#..c..#','#######'], 'legend':{'S':{'start':true}," +
            "'c':{'spawn':{'tag':'crate','kind':'box','body':'static','solid':true}}}}")
        assertEquals("{\"x\":3,\"z\":3,\"yaw\":90}", m.getJSONObject("start").toString())
        assertEquals("[\"crate1\",\"crate2\"] 7 4", "${m.getJSONArray("ids")} ${m.getInt("w")} ${m.getInt("h")}")
        assertEquals(5.0, w.where("crate2").getDouble("z"), 0.0)
        // With gravity 0 the dynamic box float keeps its placed y of 2, which the last assert
        // checks.
        w.call("world", "{'gravity':0,'sky':'#203040','fog':{'far':40}}")
        w.call("apply", "[{'id':'float','kind':'box','body':'dynamic','x':9,'y':2,'z':3}]")
        // Two crates and float make three things. An fps above zero means a frame has run, so
        // draws and triangles are settled before they are taken as the baseline.
        w.until { stat("things") == 3 && stat("fps") > 0 }
        val draws = stat("draws"); val tris = stat("triangles")
        // A single-face OBJ text, so the model adds exactly one triangle and one draw.
        w.call("model", "tri", "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n")
        w.call("apply", "[{'id':'m','kind':'model','model':'tri','x':5,'z':3}]")
        w.until { stat("triangles") == tris + 1 && stat("draws") == draws + 1 }
        // Two parts, each drawn once, bring the total to draws + 3 counting the model.
        w.call("rig", "guy", "{'parts':[{'name':'body','size':[0.5,1,0.3]},{'name':'head','parent':'body','at':[0,1,0],'shape':'sphere'}]}")
        w.call("apply", "[{'id':'r','kind':'rig','rig':'guy','x':7,'z':3}]")
        w.until { stat("draws") == draws + 3 }
        // an untextured sprite and one whose picture is still missing share one batch until it comes
        w.call("apply", "[{'id':'s1','x':4,'z':5},{'id':'s2','image':'pic','x':6,'z':5}]")
        w.until { stat("draws") == draws + 4 }
        // When pic arrives, s2 needs its own texture and leaves the shared batch, adding the fifth
        // draw.
        w.call("picture", "pic", png(), 2.0)
        w.until { stat("draws") == draws + 5 }
        assertEquals(2.0, w.where("float").getDouble("y"), 0.0)
    }

    /**
     * Builds a 32 x 16 white PNG with two red squares and returns it as a base64 data URL, the
     * form picture takes for image text.
     */
    private fun png(): String {
        val b = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val red = Paint().apply { color = Color.RED }
        Canvas(b).apply { drawRect(4f, 4f, 12f, 12f, red); drawRect(20f, 4f, 28f, 12f, red) }
        val out = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun entitiesMoveFallOpenDoorsAndExpire() {
        // The row puts the door in column 4, whose centre x is 2 × 4 + 1 = 9, the x the door event
        // must report.
        w.call("map", "{'rows':['#########','#S..D...#','#########'],'legend':{'S':{'start':true},'D':{'door':'#7a5a30'}}}")
        // ball starts 3 units up moving at vx 1 and falls until it lands. spark has a ttl of 0.2 s
        // and is removed. Each raises its event with its id as a.
        w.call("apply", "[{'id':'me','kind':'box','body':'dynamic','x':3,'z':3}," +
            "{'id':'ball','kind':'box','body':'dynamic','x':12,'y':3,'z':3,'vx':1},{'id':'spark','x':5,'z':3,'ttl':0.2}]")
        w.call("control", "{'id':'me'}")
        w.until { w.events("land").isNotEmpty() && w.events("gone").isNotEmpty() }
        assertEquals("ball spark", w.events("land")[0].getString("a") + " " + w.events("gone")[0].getString("a"))
        assertTrue(x("ball") > 12)
        // run false freezes the simulation, so 300 ms of clock leave ball's x exactly unchanged;
        // run true lets it move again.
        w.call("run", false)
        val frozen = x("ball"); w.pass(300)
        assertEquals(frozen, x("ball"), 0.0)
        w.call("run", true)
        w.until { x("ball") > frozen }
        // No door event came while me stood at x 3; placing me at x 7, one cell from the door,
        // opens it.
        assertTrue(w.events("door").isEmpty())
        w.call("apply", "[{'id':'me','x':7}]")
        w.until { w.events("door").any { it.getBoolean("open") && it.getDouble("x") == 9.0 } }
        // clear takes effect on a later frame, after which things is 0 and where answers there
        // false for ball.
        w.call("clear")
        w.until { stat("things") == 0 }
        assertFalse(w.where("ball").getBoolean("there"))
    }

    @Test
    fun cameraAndControl() {
        val vw = w.view.width.toFloat(); val vh = w.view.height.toFloat()
        w.call("size", vw.toDouble(), vh.toDouble())   // HUD units are then the view's pixels
        play("[{'id':'me','kind':'box','body':'dynamic','x':3,'z':5}]")
        // Binds the HUD ids st, jp and pad to stick, jump and look. With turn 0.5, the 60 px pad
        // drag below gives the 30 degrees of yaw that are asserted.
        w.call("control", "{'id':'me','stick':'st','jump':'jp','look':'pad','turn':0.5}")
        // The stick is centred 60 px in from the left and bottom, the jump button 40 px in from
        // the bottom-right corner, and the pad at the top centre; the touches below land on these
        // centres.
        w.call("hud", "[{'id':'st','shape':'oval','x':60,'y':${vh - 60},'w':100,'h':100,'stick':true}," +
            "{'id':'jp','shape':'rect','x':${vw - 40},'y':${vh - 40},'w':60,'h':60,'press':true}," +
            "{'id':'pad','shape':'rect','x':${vw / 2},'y':100,'w':200,'h':100,'pad':true}]")
        // A camera height of 1.5 shows that a frame has placed the eye on me.
        w.until { w.where("camera").getDouble("y") == 1.5 }
        // Pushing the stick 50 px up drives me toward smaller z, from 5 to below 4, and the finger
        // is held until that happens; x stays at 3.
        w.touch(60f, vh - 60, 60f, vh - 110) { w.until { w.where("me").getDouble("z") < 4 } }
        assertEquals(3.0, x("me"), 0.01)
        // Holding jump until me rises above 0.5 shows the press reached it.
        w.touch(vw - 40, vh - 40) { w.until { w.where("me").getDouble("y") > 0.5 } }
        w.touch(vw / 2, 100f, vw / 2 + 60, 100f) { w.pass(50) }   // a drag on the pad turns it
        assertEquals(30.0, w.where("me").getDouble("yaw"), 0.01)
        // A free camera at (2, 2, 7) looking at (12, 2, 7) faces along +x, which is yaw 90.
        w.call("camera", "{'mode':'free','x':2,'y':2,'z':7,'look':[12,2,7]}")
        w.until { w.where("camera").getDouble("z") == 7.0 }
        assertEquals(90.0, w.where("camera").getDouble("yaw"), 0.01)
        // the third-person eye is pulled in front of the wall behind the player
        w.call("camera", "{'mode':'third','distance':30}")
        // Asked for a distance of 30, the eye still stays inside the room's open z span, which
        // ends at 8.
        w.until { w.where("camera").getDouble("z") > 4 }
        assertTrue(w.where("camera").getDouble("z") < 8)
    }

    @Test
    fun combat() {
        // foe stands 6 ahead of me on the same row, at x 9 with 30 hp; foe2 is at x 15 on row z 3.
        play("[$me,{'id':'foe','body':'dynamic','x':9,'z':5,'hp':30,'tag':'grunt'},{'id':'foe2','body':'dynamic','x':15,'z':3,'hp':30}]")
        w.call("weapon", "{'image':'gun','damage':20}")
        w.until { w.where("camera").getDouble("yaw") == 90.0 }
        val shot = w.json("shoot", "{}")   // a head shot deals double: 40 of 30
        // One target hit and killed: the doubled 40 exceeds foe's 30 hp.
        assertEquals("foe head 1 1 true", "${shot["id"]} ${shot["part"]} ${shot["hits"]} ${shot["kills"]} ${shot["dead"]}")
        w.until { w.events("dead").isNotEmpty() }
        assertEquals("grunt", w.events("dead")[0].getString("tag"))
        // With foe dead the ray reaches the wall, counting no hits.
        assertEquals("wall 0", w.json("shoot", "{}").let { "${it["hit"]} ${it["hits"]}" })
        // A 400 ms reload makes shoot answer busy until the reloaded event; switching weapons
        // right after also leaves it busy.
        w.call("reload", "{'ms':400}")
        assertEquals("busy", w.json("shoot", "{}").getString("hit"))
        w.until { w.events("reloaded").isNotEmpty() }
        w.call("weapon", "{'image':'rifle'}")
        assertEquals("busy", w.json("shoot", "{}").getString("hit"))
        // 5 damage takes foe2 from 30 to 25 hp.
        assertEquals("{\"hp\":25,\"dead\":false}", w.call("damage", "{'id':'foe2','amount':5}"))
        // at half the radius a blast deals 0.35 + 0.65 / 2 of its damage; the dead take none
        val hit = w.json("blast", "{'x':12,'z':3,'radius':6,'damage':20}").getJSONArray("hit")
        // foe2 at x 15 is 3 from the blast at x 12, half of radius 6, so it takes 20 × (0.35 +
        // 0.325) = 13.5. foe is dead, so this is the only hit.
        assertEquals(1, hit.length())
        assertEquals(13.5, hit.getJSONObject(0).getDouble("amount"), 0.01)
        w.until { x("camera") == 3.0 }   // the blast's shake is over
        w.call("hurt", "{'amount':30,'from':'foe2','hp':70}")   // the view flinches and comes back
        // The flinch first turns the view more than 2 degrees from 90, then the second wait sees
        // it settle back within 0.1.
        w.until { Math.abs(w.where("camera").getDouble("yaw") - 90) > 2 }
        w.until { Math.abs(w.where("camera").getDouble("yaw") - 90) < 0.1 }
    }

    @Test
    fun queries() {
        // A 9 x 5 map with a pillar cell at column 3 of row 3, covering x 6 to 8 and z 6 to 8; the
        // east wall starts at x 16.
        w.call("map", "{'rows':['#########','#S......#','#.......#','#..#....#','#########']}")
        w.call("apply", "[$me,{'id':'t','body':'dynamic','x':13,'z':5},{'id':'hid','body':'dynamic','x':11,'z':7}]")
        // From x 3 at yaw 90 the ray runs along +x and meets the wall at x 16, 13 away.
        val wall = w.json("ray", "{'x':3,'y':1,'z':3,'yaw':90}")
        assertEquals("wall", wall.getString("hit"))
        assertEquals(13.0, wall.getDouble("dist"), 0.01)
        // From me the ray hits t's head, pitched down 5 degrees it hits t's body, and skipping t
        // it reaches the wall.
        assertEquals("t head", w.json("ray", "{'from':'me'}").let { "${it["id"]} ${it["part"]}" })
        assertEquals("t body", w.json("ray", "{'from':'me','pitch':-5}").let { "${it["id"]} ${it["part"]}" })
        assertEquals("wall", w.json("ray", "{'from':'me','skip':'t'}").getString("hit"))
        assertEquals(13.0, x("t"), 0.0)
        // An unknown id answers there false instead of failing.
        assertFalse(w.where("nobody").getBoolean("there"))
        // t stands on me's own row. For hid at (11, 7), the line from (3, 5) crosses x 7 at z 6,
        // inside the pillar.
        assertEquals(true, w.call("sees", "me", "t"))
        assertEquals(false, w.call("sees", "me", "hid"))   // behind the pillar
        assertEquals(false, w.call("sees", "me", "nobody"))
        w.until { stat("fps") > 0 }
        assertEquals(3, stat("things"))
        // An empty error string means no frame has failed.
        assertEquals("", w.json("stats").getString("error"))
    }

    @Test
    fun hudCardsAndSettings() {
        val vw = w.view.width.toFloat(); val vh = w.view.height.toFloat()
        // With a 360 x 640 design, u is screen pixels per HUD unit, chosen so both sides fit. effW
        // and effH are the screen measured in units, and m is its shorter side, which card and
        // panel positions scale with.
        w.call("size", 360.0, 640.0)
        val u = minOf(vw / 360f, vh / 640f); val effW = vw / u; val effH = vh / u; val m = minOf(effW, effH)
        // a button in the design's last third keeps its distance from the wider screen's right edge
        w.call("hud", "[{'id':'b','shape':'rect','x':330,'y':320,'w':40,'h':40,'press':true}]")
        // A touch at the design's own x 330 misses once the screen is wider than the design, while
        // one 30 units from the right edge hits and raises a single press for b.
        w.touch(330 * u, 320 * u)
        assertTrue(w.presses().isEmpty())
        w.touch(vw - 30 * u, 320 * u)
        assertEquals(listOf("b"), w.presses())
        w.call("map", room)
        // k keeps moving at vx 1, so an unchanged x over 200 ms shows the game is paused.
        w.call("apply", "[{'id':'k','body':'kinematic','x':4,'z':3,'vx':1}]")
        fun paused(yes: Boolean) { val x0 = x("k"); w.pass(200); assertEquals(yes, x("k") == x0) }
        // A card pauses the game; its button sits 0.2 m below the centre, and pressing it reports
        // go.
        w.call("card", "{'title':'Paused','text':'Tap to go on','button':'GO','id':'go'}")
        paused(true)
        w.touch(effW / 2 * u, (effH / 2 + m * 0.2f) * u)
        assertEquals(listOf("b", "go"), w.presses())
        // An empty card removes it and the game runs again.
        w.call("card", "{}")
        paused(false)
        // The settings panel pauses too. Music plus sits 0.25 m right of centre and 0.14 m up,
        // minus 0.13 m left on the same row, and each tap raises a settings event with the new
        // level: 1.0, then 0.9.
        w.call("settings", "show")
        paused(true)
        w.touch((effW / 2 + m * 0.25f) * u, (effH / 2 - m * 0.14f) * u)   // music +
        w.until { w.events("settings").isNotEmpty() }
        assertEquals(1.0, w.events("settings")[0].getDouble("music"), 0.0)
        w.touch((effW / 2 - m * 0.13f) * u, (effH / 2 - m * 0.14f) * u)   // music -
        w.until { w.events("settings").size == 2 }
        assertEquals(0.9, w.events("settings")[1].getDouble("music"), 0.001)
        // The back button, 0.29 m below the centre, closes the panel; taps inside the panel add no
        // presses.
        w.touch(effW / 2 * u, (effH / 2 + m * 0.29f) * u)   // back to the game
        paused(false)
        assertEquals(listOf("b", "go"), w.presses())
    }

    @Test
    fun audio() {
        // players lists the media players the host has made. track finds the file under the
        // cache's wheeel-music folder that the last player's data source points to and returns its
        // length.
        val players = w.host.players
        fun track() = File(w.host.activity.cacheDir, "wheeel-music").listFiles()!!
            .single { DataSource.toDataSource(it.path) == shadowOf(players.last()).dataSource }.length()
        // With Synth.tee set, the synth's mixed output is written to that file; the finally block
        // clears it.
        val tee = File(w.host.activity.cacheDir, "fx.raw")
        Synth.tee = tee
        try {
            play("[$me]")
            w.until { w.where("camera").getDouble("yaw") == 90.0 }
            // the mixed sound lands in the tee once the synth's thread has ended
            fun synthDone() = Thread.getAllStackTraces().keys.none { it.name == "wheeel-synth" && it.isAlive }
            w.call("noise", "{'kind':'hurt','x':3,'z':9}")   // on the right of the eye
            w.until(60_000) { tee.length() > 0 && synthDone() }
            // The eye at (3, 5) faces +x, so z 9 lies to its right: the right channel must exceed
            // three times the left, and the left must not be silent.
            val (left, right) = levels(tee)
            assertTrue("$left $right", right > 3 * left && left > 0)
            tee.delete()
            // With sound off, a beep starts no synth thread and writes no tee file.
            w.call("sound", false)
            w.call("beep", "hurt")
            w.pass(200)
            assertTrue(synthDone() && !tee.exists())
            w.call("sound", true)

            // Every four base64 characters give three bytes, so the cached files are 3, 6 and 9
            // bytes long, which lets track tell calm, fight and menu apart.
            w.call("track", "calm", "AAAA")
            w.call("track", "fight", "AAAAAAAA")
            w.call("music", "{'calm':'calm','combat':'fight'}")
            w.until { players.isNotEmpty() }
            assertEquals(3L, track())
            w.call("volume", "{'music':0.5}")
            w.until { shadowOf(players.last()).leftVolume == 0.3f }
            // A foe chasing me at speed 0 stays in place yet starts the combat music, which a
            // second player plays.
            w.call("apply", "[{'id':'foe','x':15,'z':5,'body':'kinematic','hp':10,'chase':{'target':'me','speed':0}}]")
            w.until { players.size == 2 }
            assertEquals(6L, track())
            // Killing the foe ends the sightings, and calm returns on a third player only after
            // the hold.
            w.call("damage", "{'id':'foe','amount':20}")
            val calmAt = SystemClock.uptimeMillis() + 5000   // combat music holds 5 s after the last sighting
            w.until(8000) { players.size == 3 }
            assertTrue(SystemClock.uptimeMillis() >= calmAt)
            assertEquals(3L, track())
            // a plain track sets the pair aside; closing a card brings it back
            w.call("track", "menu", "AAAAAAAAAAAA")
            // A plain track plays at once in place of the calm and combat pair.
            w.call("music", "{'track':'menu'}")
            assertEquals(9L, track())
            w.call("card", "{'title':'Paused'}")
            w.call("card", "{}")
            assertEquals(3L, track())
        } finally { Synth.tee = null }
    }

    /** The summed loudness of the tee's left and right channels. */
    private fun levels(f: File): Pair<Double, Double> {
        var l = 0.0; var r = 0.0
        // Each block is an 8-byte long, which is skipped, followed by 441 left-right pairs of
        // 16-bit samples stored little-endian. reverseBytes undoes DataInputStream's big-endian
        // read, and each channel sums its absolute values.
        DataInputStream(f.inputStream().buffered()).use { d ->
            while (d.available() > 0) {
                d.readLong()
                repeat(441) {
                    l += Math.abs(java.lang.Short.reverseBytes(d.readShort()).toInt())
                    r += Math.abs(java.lang.Short.reverseBytes(d.readShort()).toInt())
                }
            }
        }
        return l to r
    }

    @Test
    fun effects() {
        // k is a kinematic box moving along +x at vx 1; speed measures it below.
        play("[$me,{'id':'k','body':'kinematic','x':4,'z':3,'vx':1}]")
        w.until { stat("fps") > 0 && w.where("camera").getDouble("yaw") == 90.0 }
        // A 300 ms shake moves the camera off x 3 and then back.
        w.call("shake", 300.0)
        w.until { x("camera") != 3.0 }
        w.until { x("camera") == 3.0 }
        val draws = stat("draws")
        // A 300 ms burst of 20 particles adds one draw while it lasts and removes it afterwards.
        w.call("burst", "{'x':5,'y':1,'z':5,'n':20,'ms':300}")
        w.until { stat("draws") == draws + 1 }
        w.until { stat("draws") == draws }
        // Distance covered per millisecond of clock across one second of pass.
        fun speed(): Double { val x0 = x("k"); val t0 = SystemClock.uptimeMillis(); w.pass(1000); return (x("k") - x0) / (SystemClock.uptimeMillis() - t0) }
        val full = speed()
        // A slow of 0.25 for 2000 ms covers the whole 1000 ms measurement, so the speed ratio
        // comes out near 0.25, within 0.05.
        w.call("slow", 0.25, 2000.0)
        assertEquals(0.25, speed() / full, 0.05)
        w.call("flash", "#ff0000", 200.0)
        w.pass(100)
        assertEquals("", w.json("stats").getString("error"))
    }

    /** issue 6: an armed chaser sees the player, closes in, fires bursts, reloads, plans again when hit, and dies still. */
    @Test
    fun armedChaser() {
        // foe has 100 hp. Its gun fires bursts of 2 shots 0.1 s apart, rests 0.3 s between bursts,
        // holds 4 rounds and reloads in 1.2 s.
        play("[$me,{'id':'foe','body':'kinematic','x':17,'z':5,'hp':100,'chase':{'target':'me','speed':2,'range':6,'retreat':0.8," +
            "'gun':{'burst':2,'every':0.1,'rest':0.3,'mag':4,'reload':1.2,'damage':5,'spread':0}}}]")
        // at records the uptime at which each shot event is first seen, checked on every 15 ms
        // step of until, so the gaps are only as precise as those steps.
        val at = ArrayList<Long>()
        w.until(10_000) {
            while (at.size < w.events("shot").size) at += SystemClock.uptimeMillis()
            at.size >= 6
        }
        assertEquals("see", w.events()[0].getString("t"))
        assertTrue(w.events("shot").all { it.getString("a") == "foe" && it.getString("b") == "me" })
        // two bursts of two empty the magazine of four; the fifth shot waits for the reload
        assertTrue("$at", at[3] - at[0] < 1000 && at[4] - at[3] >= 1100)
        // Range 6 from me at x 3, plus 0.5 of slack.
        w.until { x("foe") < 3 + 6 + 0.5 }   // closes in to its range
        // a hit below its retreat share makes it plan again at once: it backs away
        w.call("damage", "{'id':'foe','amount':25}")
        // 25 of 100 leaves 75 hp, below the 0.8 share; a positive vx means moving away from me.
        w.until(600) { w.where("foe").getDouble("vx") > 0.5 }
        w.call("damage", "{'id':'foe','amount':100}")
        w.pass(100)
        // A snapshot 100 ms after the fatal hit; a second later the where JSON and the shot count
        // must be unchanged.
        val shots = w.events("shot").size; val dead = w.where("foe")
        w.pass(1000)
        assertEquals(dead.toString(), w.where("foe").toString())
        assertEquals(shots, w.events("shot").size)
    }

    /** issue 12: closing the settings panel over a paused game leaves it paused. */
    @Test
    fun settingsKeepAPause() {
        play("[$me]")
        // A show and hide while the game is running. The run is then stopped, a box is placed 8
        // up, and the panel is shown and hidden again; after 500 ms the box must still be at y 8.
        w.call("settings", "show"); w.call("settings", "hide")
        w.call("run", false)
        w.call("apply", "[{'id':'box','kind':'box','body':'dynamic','x':9,'y':8,'z':5}]")
        w.call("settings", "show"); w.call("settings", "hide")
        w.pass(500)
        assertEquals(8.0, w.where("box").getDouble("y"), 0.0)
    }

    /** issue 12: a chaser whose cover peeks at the player from past its gun's range closes in and fires. */
    @Test
    fun armedChaserOutOfRangeClosesIn() {
        // A 20 x 8 map with a two-by-two pillar in columns 8 and 9 of rows 3 and 4. foe at (24, 3)
        // is about 19.6 from me at (5, 8): beyond keep 6 but within sight 30.
        w.call("map", "{'rows':['####################','#..................#','#..................#','#.......##.........#'," +
            "'#.......##.........#','#..................#','#..................#','####################']}")
        w.call("apply", "[{'id':'me','kind':'box','body':'dynamic','x':5,'z':8,'hp':100},{'id':'foe','kind':'box','body':'kinematic'," +
            "'x':24,'z':3,'hp':40,'chase':{'target':'me','keep':6,'sight':30,'speed':2,'gun':{'burst':2,'mag':30,'every':0.25,'rest':1.5,'spread':0}}}]")
        // Passes as soon as any shot event arrives within 5 s.
        w.until(5000) { w.events("shot").isNotEmpty() }
    }
}
