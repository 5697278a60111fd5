package quavifen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// The whole world: items on one sheet. Every size in the items is in board
// units (see size()). Props move between pushes: `ms` is how long the view
// takes to get to the new numbers; pass 0 and it jumps.
class Scene(context: Context) : View(context) {

    interface Listener {
        fun onDown(id: String)
        fun onUp(id: String)
        fun onPress(id: String)
        fun onSwipe(direction: String)
        fun onEvents(json: String)
    }

    // Touch and event listener, set by the game.
    private var listener: Listener? = null
    fun listen(l: Listener?) { listener = l }

    /**
     * A zero or negative size is ignored and the board keeps its last size.
     */
    fun size(w: Double, h: Double) {
        if (w > 0 && h > 0) {
            boardW = w.toFloat()
            boardH = h.toFloat()
            invalidate()
        }
    }

    // Where the camera is and where it's going. The game sets it with
    // look(); the view eases it there at the speed the pushes came at.
    private var camGap = 0L
    private var camAt = 0L
    private val camStart = floatArrayOf(0f, 0f)
    private val camTo = floatArrayOf(0f, 0f)
    private val camNow = floatArrayOf(0f, 0f)
    private var camT0 = 0L
    private var camDur = 0L

    // The camera goes where the game says; the time between two pushes
    // sets how long the move takes.
    fun look(x: Double, y: Double) {
        val now = AnimationUtils.currentAnimationTimeMillis()
        // camera(now) is run first so camNow holds the position at this instant; a push that
        // arrives mid-move continues from there.
        camera(now)
        val gap = if (camAt > 0) now - camAt else 0L
        // The first look() jumps. Later ones take their length from this gap and the previous one.
        val dur = if (camAt == 0L) 0L else SceneMath.stepTime(gap, camGap, -1L)
        camGap = gap
        camAt = now
        // With no duration, start equals the target and the camera jumps.
        camStart[0] = if (dur > 0) camNow[0] else x.toFloat()
        camStart[1] = if (dur > 0) camNow[1] else y.toFloat()
        camTo[0] = x.toFloat()
        camTo[1] = y.toFloat()
        camT0 = now
        camDur = dur
        invalidate()
    }

    // Camera position this instant. False once it arrived.
    private fun camera(at: Long): Boolean {
        val k = SceneMath.progress(at, camT0, camDur)
        camNow[0] = SceneMath.between(camStart[0], camTo[0], k)
        camNow[1] = SceneMath.between(camStart[1], camTo[1], k)
        return k < 1f
    }

    /**
     * Push order is kept; Item.order breaks ties between equal z.
     */
    private val items = LinkedHashMap<String, Item>()
    // Items in draw order; null when it has to be sorted again.
    private var sorted: List<Item>? = null
    private var boardW = 100f
    private var boardH = 100f

    private val fingers = HashMap<Int, String>()
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()
    private val density = context.resources.displayMetrics.density

    // ---- The engine: the sheet's physics, run in the view ----
    //
    // One flat list of items. Bodies are moved by gravity, aimed by input
    // and kept off solids; sensors are felt but not touched; statics are
    // the solids. Contacts go back to the game as events.
    private var running = true
    private var engine = false
    private var gravityY = 0f
    private var worldW = 0f
    private var worldH = 0f
    /**
     * The Solid objects are reused from pool each step instead of built anew; near holds only the
     * ones in range.
     */
    private val near = ArrayList<Physics.Solid>()
    private val pool = ArrayList<Physics.Solid>()
    private val bodies = ArrayList<Item>()
    private val feelers = ArrayList<Item>()
    private val hitResult = Physics.Hit()
    private val events = JSONArray()
    private var lastFrame = 0L
    // Which buttons are under a finger at this moment, for isHeld().
    @Volatile
    private var heldNow = emptySet<String>()

    // The player-controlled body, and the body the camera follows.
    private var control: Control? = null
    private val follow = Follow()

    // Particles: short bursts that fall and fade.
    private val sparks = ArrayList<Spark>()

    // The camera.
    private var zoomNow = 1f
    private var shakeLeft = 0f
    private var shakeX = 0f
    private var shakeY = 0f
    private var flashLeft = 0f
    private var flashFor = 0.2f
    private var flashColor = Color.WHITE
    // Bullet time: the game's clock runs this much slower for a moment.
    private var slowBy = 1f
    private var slowLeft = 0f
    // The mood: night, day cycle, shadows, vignette, weather, water, haze.
    private var fxNight = 0f
    private var fxCycle = 0f
    private var fxShadows = false
    private var fxVignette = 0f
    private var fxWeather = ""
    private var fxWater = Float.NaN
    private var fxHaze = 0f
    private var clock = 0f
    private var zoomTo = 1f
    private var worldTop = Int.MIN_VALUE
    private var lastDt = 0f

    // A light is a hole in the dark: dim the sheet, cut round holes in it.
    private val lightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // DST_OUT erases the night where the gradient is opaque: fully clear out to 35% of the
        // radius, then fading to nothing at radius 1. It is drawn as a unit circle that is then
        // scaled.
        shader = RadialGradient(0f, 0f, 1f, intArrayOf(Color.BLACK, Color.BLACK, Color.TRANSPARENT),
            floatArrayOf(0f, 0.35f, 1f), Shader.TileMode.CLAMP)
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }
    /**
     * ADD brightens what lies under it, with the warm tint strongest at the centre.
     */
    private val bloomPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = RadialGradient(0f, 0f, 1f, intArrayOf(0x66FFF2C0, 0x22FFF2C0, 0x00FFF2C0),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
    }
    private val vignettePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The vignette is clear out to 55% of the radius, then darkens to black at the edge.
        shader = RadialGradient(0f, 0f, 1f, intArrayOf(0x00000000, 0x00000000, 0xFF000000.toInt()),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
    }
    // Rain and snow: fixed drop/flake seeds, screen space.
    private val drops = FloatArray(320) // x, y, speed, index
    private var dropsFor = ""
    // The night layer, drawn small and scaled up.
    private var dark: Bitmap? = null
    private var darkCanvas: Canvas? = null

    // Sticks and pads: where the thumb holds a stick, and how far a pad
    // was dragged since the game last read it.
    private val sticks = ConcurrentHashMap<String, FloatArray>()
    private val pads = HashMap<String, FloatArray>()

    /**
     * order is a running count taken when the item is made, so older items draw first within a z.
     */
    private class Item(val id: String, val order: Int) {
        var shape = "rect"
        // x, y, w, h, arc start, arc sweep: where it is heading
        val to = FloatArray(6)
        val start = FloatArray(6)
        var t0 = 0L
        var dur = 0L
        var color = Color.WHITE
        var stroke = 0f
        var round = 0f
        var text = ""
        var size = 0f
        var pts = floatArrayOf() // poly/lines: x,y pairs, in units
        var z = 0
        var press = false
        // What this item is for. body: none is just drawn and pressed;
        // dynamic moves, static holds, kinematic moves without falling.
        var body = 0 // 0 none, 1 dynamic, 2 static, 3 kinematic
        var solid = false
        var sensor = false
        var tag = ""
        var vx = 0f
        var vy = 0f
        var gravity = 1f
        var hit = 1f
        var bounce = 0f
        var walk = 0f
        var edges = false
        var safe = 0f
        var out = false
        var grounded = false
        var stale = false  // left over from the last sheet, dropped unless pushed again
        var stick = false  // draws a knob; the thumb drags it, the run reads it
        var pad = false    // a swipe surface: drags pile up, the run reads them
        var hide = false   // not drawn
        var sq = 0f        // squash and stretch from jumps and landings
        var dir = 1f       // which way it faces, set by the moves
        var fixed = false  // stays put as the camera moves: HUD, menu
        var px = 0f
        var py = 0f
        var fps = 8f
        var anim: HashMap<String, IntArray>? = null
        var frame = 0        // the picture being shown
        val now = FloatArray(6)
        // The last change time and the gap before it, kept for each eased prop, set each prop's
        // own rhythm.
        val changedAt = LongArray(6)
        val gap = LongArray(6)
        var flip = false   // mirror on x
        var glow = 0f      // light / bloom source
        var trail = false  // leave ghosts
        var stiff = false  // no squash or lean
        val wake = FloatArray(8) // last four ghost positions, x,y
        var wakeN = 0
        var wakeT = 0f
        var oneway = false // a platform: solid only from above, passable otherwise
        var touching = HashSet<String>() // who this was touching last step
        // The ground it stood on, kept when it stopped standing on it.
        var groundX = Float.NaN
        var groundY = Float.NaN
        var depth = 1f // moves at this share of the camera: <1 behind (parallax)
    }

    private class Control {
        var id = ""
        var type = "platformer"
        var left = ""
        var right = ""
        var up = ""
        var down = ""
        var jump = ""
        var speed = 0f
        var jumpHeight = 0f
        var accel = 0f
        var coyote = 0f
        var buffer = 0f
        var jumpWas = false
        var sound = "tap"
        var jumps = 1
        var jumpsLeft = 0
    }

    private class Follow {
        var id = ""
        var lead = 0f
        var set = false
    }

    private class Spark(var x: Float, var y: Float, var vx: Float, var vy: Float,
                        var life: Float, val color: Int, val size: Float)

    // World settings: gravity and the world's size.
    fun physics(json: String) {
        /**
         * Bad JSON changes nothing. Any call, even with no keys, turns the engine on.
         */
        val o = try { JSONObject(json) } catch (_: Exception) { return }
        if (o.has("gravity")) gravityY = o.optDouble("gravity", 0.0).toFloat()
        if (o.has("width")) worldW = o.optDouble("width", 0.0).toFloat()
        if (o.has("height")) worldH = o.optDouble("height", 0.0).toFloat()
        engine = true
        invalidate()
    }

    // Pause and resume the engine and its sound.
    fun run(on: Boolean) {
        running = on
        // The frame clock is reset, so the first frame after a resume steps by 0 and not by the
        // length of the pause.
        lastFrame = 0L
        synth.paused = !on
        settle()
        invalidate()
    }

    // Which body the player steers, with which buttons.
    fun control(json: String) {
        val o = try { JSONObject(json) } catch (_: Exception) { return }
        val c = Control().also {
            it.id = o.optString("id")
            it.type = o.optString("type", "platformer")
            it.left = o.optString("left"); it.right = o.optString("right")
            it.up = o.optString("up"); it.down = o.optString("down")
            it.jump = o.optString("jump")
            // The default speed is half the board's width per second.
            it.speed = o.optDouble("speed", (boardW * 0.5f).toDouble()).toFloat()
            val h = when {
                o.has("jumpHeight") -> o.optDouble("jumpHeight")
                o.has("height") -> o.optDouble("height")
                else -> Double.NaN
            }
            // A number in place of the jump button is a height; the button
            // is then the first pressable item named like one.
            val number = it.jump.toDoubleOrNull()
            it.jumpHeight = (if (h.isNaN()) number ?: (boardH * 0.25f).toDouble() else h).toFloat()
            if (number != null) {
                it.jump = items.values.firstOrNull { s ->
                    s.press && Regex("jump|btnj|up", RegexOption.IGNORE_CASE).containsMatchIn(s.id)
                }?.id ?: ""
            }
            it.accel = o.optDouble("accel", (it.speed * 8f).toDouble()).toFloat()
            it.sound = o.optString("sound", "jump")
            // jumps is kept to 1..3; everything past the first is an air jump.
            it.jumps = o.optInt("jumps", 1).coerceIn(1, 3)
        }
        // An empty id turns player control off.
        control = if (c.id.isEmpty()) null else c
        engine = true
        invalidate()
    }

    // The camera follows a body, leading in the way it faces.
    fun follow(json: String) {
        val o = try { JSONObject(json) } catch (_: Exception) { return }
        follow.id = o.optString("id")
        // The default lead is 12% of the board's width.
        follow.lead = o.optDouble("lead", (boardW * 0.12f).toDouble()).toFloat()
        follow.set = false
        engine = true
        invalidate()
    }

    // A tile sheet: each letter of the rows becomes an item from the
    // legend, size x size units.
    fun tiles(json: String) {
        val o = try { JSONObject(json) } catch (_: Exception) { return }
        val rows = o.optJSONArray("rows") ?: return
        val legend = o.optJSONObject("legend") ?: return
        val size = o.optDouble("size", 16.0).toFloat()
        val ox = o.optDouble("x", 0.0).toFloat()
        val oy = o.optDouble("y", 0.0).toFloat()
        val prefix = o.optString("id", "t")
        val now = AnimationUtils.currentAnimationTimeMillis()
        var cols = 0
        // At most 200 rows and 1000 columns are read, and no more than 2000 items exist in all.
        for (r in 0 until minOf(rows.length(), 200)) {
            val line = rows.optString(r)
            cols = maxOf(cols, line.length)
            for (c in 0 until minOf(line.length, 1000)) {
                val def = legend.optJSONObject(line[c].toString()) ?: continue
                if (items.size >= SceneMath.MAX_ITEMS) break
                // Ids like "t3_7" for row 3, column 7 stay the same across pushes, so a new sheet
                // updates the same items.
                val id = "$prefix$r" + "_" + c
                // The legend entry is copied, so setting w, h, x and y for one tile leaves it
                // untouched for the next.
                val j = JSONObject(def.toString())
                if (!j.has("w")) j.put("w", size.toDouble())
                if (!j.has("h")) j.put("h", size.toDouble())
                j.put("x", (ox + c * size + size / 2f).toDouble())
                // row 0 is the top row; each tile sits on the bottom of its cell
                j.put("y", (oy + (r + 1) * size - j.optDouble("h", size.toDouble()).toFloat() / 2f).toDouble())
                val item = items[id] ?: Item(id, count++).also { items[id] = it }
                item.stale = false
                set(item, j, now, instant = true, snap = false)
            }
        }
        sorted = null
        // The tiles give the world its size only when none has been set.
        if (worldW <= 0f) worldW = ox + cols * size
        if (worldH <= 0f) worldH = oy + rows.length() * size
        engine = true
        invalidate()
    }

    // Particles: a burst of sparks that fall and fade.
    fun burst(json: String) {
        val o = try { JSONObject(json) } catch (_: Exception) { return }
        val n = o.optInt("n", 8).coerceIn(1, 40)
        val speed = o.optDouble("speed", (boardW * 0.35f).toDouble()).toFloat()
        val size = o.optDouble("size", (boardW * 0.012f).toDouble()).toFloat()
        val color = SceneMath.color(o.optString("color", "#FFFFFF"), Color.WHITE)
        val x = o.optDouble("x", 0.0).toFloat()
        val y = o.optDouble("y", 0.0).toFloat()
        for (i in 0 until n) {
            if (sparks.size >= 200) break
            // k runs from 0.5 to 0.95, because i·7 % 10 spans 0..9. Sparks therefore fly at uneven
            // speeds.
            val k = 0.5f + (i * 7 % 10) / 20f
            // Each spark turns the same fixed angle from the one before, which spreads the
            // directions without a random source.
            val a = i * 2.399963f
            sparks.add(Spark(x, y, cos(a.toDouble()).toFloat() * speed * k,
                sin(a.toDouble()).toFloat() * speed * k - speed * 0.4f, 0.6f, color, size))
        }
        engine = true
        invalidate()
    }

    // The mood: night, day cycle, shadows, vignette, haze, weather, water.
    fun effects(json: String) {
        val o = try { JSONObject(json) } catch (_: Exception) { return }
        if (o.has("night")) fxNight = o.optDouble("night", 0.0).toFloat().coerceIn(0f, 1f)
        if (o.has("cycle")) fxCycle = o.optDouble("cycle", 0.0).toFloat().coerceIn(0f, 3600f)
        // A cycle with no night given gets a night of 0.65.
        if (fxCycle > 0f && fxNight <= 0f && !o.has("night")) fxNight = 0.65f
        if (o.has("shadows")) fxShadows = o.optBoolean("shadows")
        if (o.has("vignette")) fxVignette = o.optDouble("vignette", 0.0).toFloat().coerceIn(0f, 1f)
        if (o.has("haze")) fxHaze = o.optDouble("haze", 0.0).toFloat().coerceIn(0f, 1f)
        // "none" turns the weather off.
        if (o.has("weather")) o.optString("weather").lowercase().let { fxWeather = if (it == "none") "" else it }
        // NaN means there is no water; a value that is not a number sets it back to none.
        if (o.has("water")) fxWater = o.optDouble("water", Double.NaN).toFloat()
        engine = true
        invalidate()
    }

    // Camera moments: zoom, flash, slow motion.
    fun zoom(z: Double) { zoomTo = z.toFloat().coerceIn(0.5f, 3f); engine = true; invalidate() }
    fun flash(color: String, ms: Double) {
        flashColor = SceneMath.color(color, Color.WHITE)
        flashFor = (ms / 1000.0).toFloat().coerceIn(0.05f, 2f); flashLeft = flashFor; engine = true; invalidate()
    }
    fun slow(by: Double, ms: Double) {
        // The slow factor is kept to 0.1..1 and the length to 0..5 s.
        slowBy = by.toFloat().coerceIn(0.1f, 1f); slowLeft = (ms / 1000.0).toFloat().coerceIn(0f, 5f); engine = true; invalidate()
    }
    // How dark, this moment (a cycle breathes it by itself).
    private fun darkness(): Float {
        return if (fxCycle > 0f) {
            // One full day per cycle: the darkest is halfway through.
            fxNight * (0.5f - 0.5f * cos(2.0 * Math.PI * clock / fxCycle).toFloat())
        } else fxNight
    }

    // Shake: the world takes a hit. Decays by itself.
    fun shake(ms: Double) { shakeLeft = (ms / 1000.0).toFloat().coerceIn(0f, 1f); engine = true; invalidate() }

    // An item's place and motion, as JSON.
    fun where(id: String): String {
        // It reports the target position, not the eased one, and "{}" for an unknown id.
        val s = items[id] ?: return "{}"
        return JSONObject().put("x", s.to[0].toDouble()).put("y", s.to[1].toDouble())
            .put("vx", s.vx.toDouble()).put("vy", s.vy.toDouble())
            .put("grounded", s.grounded).toString()
    }

    // What it accelerates with. A gravity over 20 is its own pull; below
    // that it scales the world's gravity.
    private fun pull(s: Item): Float =
        if (abs(s.gravity) > 20f) s.gravity else s.gravity * gravityY

    private fun place(s: Item, x: Float, y: Float) {
        // All three arrays are set, so the item jumps with no ease.
        s.to[0] = x; s.to[1] = y; s.start[0] = x; s.start[1] = y; s.now[0] = x; s.now[1] = y
    }

    // Something happened: queued for the game.
    private fun event(type: String, a: Item, b: Item?, side: String?) {
        // At most 50 events are queued per step; any past that are dropped.
        if (events.length() >= 50) return
        val e = JSONObject().put("t", type).put("a", a.id).put("tagA", a.tag)
        if (b != null) e.put("b", b.id).put("tagB", b.tag)
            .put("x", b.to[0].toDouble()).put("y", b.to[1].toDouble())
        else if (!a.groundX.isNaN()) e.put("x", a.groundX.toDouble()).put("y", a.groundY.toDouble())
        if (side != null) e.put("side", side)
        events.put(e)
    }

    // One engine step. real: the wall time it stands for; slow motion
    // scales it for the world, not for the camera.
    private fun step(real: Float) {
        // Slow motion counts down in real time, so it lasts as long on the wall clock as was
        // asked.
        if (slowLeft > 0f) slowLeft -= real
        val dt = if (slowLeft > 0f) real * slowBy else real
        lastDt = dt
        clock += dt
        // The zoom eases toward what was asked.
        zoomNow += (zoomTo - zoomNow) * min(1f, 6f * real)
        if (flashLeft > 0f) flashLeft -= real
        val pressed = fingers.values
        // Only items from 0.75 board widths left of the camera to 1.75 board widths right of it
        // take part. Bodies beyond that neither move nor fall, and solids beyond it are not felt.
        val left = camNow[0] - boardW * 0.75f
        val right = camNow[0] + boardW * 1.75f
        near.clear()
        bodies.clear()
        feelers.clear()
        var si = 0
        for (s in items.values) {
            if (s.body == 0 || s.fixed) continue // not in the world / the camera's
            if (s.hide && s.body != 1) continue // hidden: only dynamic bodies keep moving
            if (s.body == 3) { // kinematic: moves by its own speed
                // A kinematic item moves before its box is gathered, so the bodies meet it where
                // it is in this step.
                place(s, s.to[0] + s.vx * dt, s.to[1] + s.vy * dt)
            }
            val hw = abs(s.to[2]) * s.hit / 2f
            val hh = abs(s.to[3]) * s.hit / 2f
            if (s.to[0] + hw < left || s.to[0] - hw > right) continue // too far off screen
            if (s.solid) {
                val sd = if (si < pool.size) pool[si] else Physics.Solid(0f, 0f, 0f, 0f, false, null).also { pool.add(it) }
                si++
                sd.l = s.to[0] - hw; sd.r = s.to[0] + hw; sd.t = s.to[1] - hh; sd.b = s.to[1] + hh
                sd.oneway = s.oneway; sd.ref = s
                near.add(sd)
            }
            if (s.body == 1 && !s.out) {
                // At most 64 bodies move in a step.
                if (bodies.size < 64) bodies.add(s)
            } else if (s.sensor) feelers.add(s)
        }
        // the controlled body moves first
        control?.let { c -> bodies.indexOfFirst { it.id == c.id }.takeIf { it > 0 }?.let { bodies.add(0, bodies.removeAt(it)) } }
        for (s in bodies) {
            s.px = s.to[0]; s.py = s.to[1]
            val c = control
            if (c != null && s.id == c.id) {
                val dx = (if (c.right in pressed) 1f else 0f) - (if (c.left in pressed) 1f else 0f)
                if (c.type == "topdown") {
                    s.vx = dx * c.speed
                    s.vy = ((if (c.down in pressed) 1f else 0f) - (if (c.up in pressed) 1f else 0f)) * c.speed
                } else {
                    // accelerate toward the press; let go and it slows to a stop
                    val want = dx * c.speed
                    // Acceleration in the air is 65% of the ground value.
                    s.vx = Physics.approach(s.vx, want, (if (s.grounded) c.accel else c.accel * 0.65f) * dt)
                    // coyote time: a jump still counts a moment after leaving the ground
                    c.coyote = if (s.grounded) 0.10f else c.coyote - dt
                    val jump = c.jump in pressed
                    // a press is remembered for a moment
                    if (jump && !c.jumpWas) c.buffer = 0.12f
                    c.buffer -= dt
                    // every landing hands the extra jumps back
                    if (s.grounded) c.jumpsLeft = c.jumps - 1
                    // an air jump needs a fresh press
                    val air = c.buffer > 0f && c.coyote <= 0f && c.jumpsLeft > 0 && jump && !c.jumpWas
                    if (air) c.jumpsLeft -= 1
                    if ((c.buffer > 0f && c.coyote > 0f) || air) {
                        s.sq = 0.2f
                        // A jumpHeight above half the board height is used directly as the launch
                        // speed, not as a height. For example, with a board height of 100, a value
                        // of 60 launches at -60.
                        s.vy = -(if (c.jumpHeight > boardH * 0.5f) c.jumpHeight else Physics.jumpSpeed(c.jumpHeight, pull(s)))
                        c.buffer = 0f; c.coyote = 0f; s.grounded = false
                        beep(c.sound)
                    }
                    // letting go early cuts the jump short
                    if (!jump && c.jumpWas && s.vy < 0f) s.vy *= 0.45f
                    c.jumpWas = jump
                }
                if (dx != 0f) s.dir = dx
            } else if (s.walk != 0f) { // a creature paces its own way
                s.vx = s.dir * abs(s.walk)
            }
            s.vy += pull(s) * dt
            val hw = abs(s.to[2]) * s.hit / 2f
            val hh = abs(s.to[3]) * s.hit / 2f
            // Move in pieces shorter than the thinnest thing it can meet,
            // or it passes through walls on a fast enough frame.
            val move = max(abs(s.vx), abs(s.vy))
            val n = Physics.steps(dt, move, min(hw, hh) * 2f)
            var nx = s.to[0]; var ny = s.to[1]; var ground: Item? = null
            for (i in 0 until n) {
                // The body's own solid is taken out of the list for the move and put back at the
                // same index, so the list keeps its order for the checks after the loop.
                val hi = near.indexOfFirst { it.ref === s }
                val mine = if (hi >= 0) near.removeAt(hi) else null // never meet yourself
                Physics.move(nx, ny, hw, hh, s.vx * dt / n, s.vy * dt / n, near, hitResult)
                if (mine != null) near.add(hi, mine)
                nx = hitResult.x; ny = hitResult.y
                if (hitResult.left != null || hitResult.right != null) { // a wall turns a creature
                    if (s.walk != 0f) s.dir = if (hitResult.right != null) -1f else 1f
                    s.vx = 0f
                }
                (hitResult.bottom as? Item)?.let { ground = it; s.vy = if (s.bounce > 0f && s.vy > gravityY * 0.08f) -s.vy * s.bounce else 0f }
                (hitResult.top as? Item)?.let { s.vy = 0f; event("bump", s, it, "top") }
            }
            val wasGrounded = s.grounded
            place(s, nx, ny)
            s.grounded = ground != null
            if (ground != null && !wasGrounded) { event("land", s, ground, "bottom"); s.sq = -0.22f }
            // The squash decays as e^(-11·dt), about 0.69 per frame at 30 fps.
            s.sq *= exp(-dt * 11f) // the squash settles after a landing
            // a trail sheds ghosts, one every 35 ms, four deep
            if (s.trail) {
                s.wakeT += dt
                if (s.wakeT > 0.035f) {
                    s.wakeT = 0f
                    // System.arraycopy copies overlapping ranges correctly. The newest ghost goes
                    // to slot 0 and the oldest drops off the end.
                    System.arraycopy(s.wake, 0, s.wake, 2, 6)
                    s.wake[0] = nx; s.wake[1] = ny
                    if (s.wakeN < 4) s.wakeN++
                }
            }
            // remember where it last stood well inside a solid's top
            val inset = hw * 0.5f
            // The safe spot is kept only when the centre is at least half a half-width inside a
            // solid's edges and the feet are within 1 unit of its top. Shadows and position-less
            // events read it.
            if (s.grounded && near.any { sd -> nx - inset > sd.l && nx + inset < sd.r && abs(ny + hh - sd.t) < 1f }) {
                s.groundX = nx; s.groundY = ny
            }
            if (s.safe > 0f) s.safe -= dt
            // a walker with edges turns at a cliff
            if (s.walk != 0f && s.edges && s.grounded) {
                // The probe point is 1 unit past the leading edge and 2 units below the feet. With
                // no solid there, the walker turns round.
                val ax = nx + s.dir * (hw + 1f); val ay = ny + hh + 2f
                if (near.none { ax > it.l && ax < it.r && ay > it.t && ay < it.b }) s.dir = -s.dir
            }
            // the world's sides hold everything but walkers
            if (worldW > 0f && s.walk == 0f) { if (nx < hw) place(s, hw, ny) else if (nx > worldW - hw) place(s, worldW - hw, ny) }
            // A body that has fallen out is left out of later steps, so "out" fires once until a
            // push places it again.
            if (worldH > 0f && ny - hh > worldH) { s.out = true; event("out", s, null, null) }
        }
        // who touched whom this step: a new contact is an event
        for ((i, a) in bodies.withIndex()) {
            val ahw = abs(a.to[2]) * a.hit / 2f; val ahh = abs(a.to[3]) * a.hit / 2f
            var now: HashSet<String>? = null
            for (s in feelers) {
                if (Physics.overlap(a.to[0], a.to[1], ahw, ahh, s.to[0], s.to[1], abs(s.to[2]) * s.hit / 2f, abs(s.to[3]) * s.hit / 2f)) {
                    (now ?: HashSet<String>().also { now = it }).add(s.id)
                    if (s.id !in a.touching) event("touch", a, s, Physics.side(a.px, a.py, ahh, a.vy, s.to[0], s.to[1], abs(s.to[3]) * s.hit / 2f, 0f))
                }
            }
            for (j in i + 1 until bodies.size) {
                val b = bodies[j]
                // Safe time skips body-against-body contacts only; sensors are still felt.
                if (a.safe > 0f || b.safe > 0f) continue
                val bhh = abs(b.to[3]) * b.hit / 2f
                if (Physics.overlap(a.to[0], a.to[1], ahw, ahh, b.to[0], b.to[1], abs(b.to[2]) * b.hit / 2f, bhh)) {
                    (now ?: HashSet<String>().also { now = it }).add(b.id)
                    if (b.id !in a.touching) event("touch", a, b, Physics.side(a.px, a.py, ahh, a.vy, b.px, b.py, bhh, b.vy))
                }
            }
            // An empty set is replaced only when it held something, so a body that touches nothing
            // costs no allocation.
            now?.let { a.touching = it } ?: run { if (a.touching.isNotEmpty()) a.touching = HashSet() }
        }
        // the camera eases toward the followed body, leading the way it faces
        items[follow.id]?.let { s ->
            var tx = s.to[0] - boardW / 2f + s.dir * follow.lead
            // The camera follows vertically only when the world is taller than the board.
            val ty = if (worldH > boardH) s.to[1] - boardH / 2f else 0f
            tx = if (worldW > boardW) tx.coerceIn(0f, worldW - boardW)
                 else if (worldW > 0f) 0f else tx
            val ty2 = if (worldH > boardH) ty.coerceIn(0f, worldH - boardH) else ty
            // The first step after follow() snaps the camera; later steps close 7·dt of the gap,
            // which is about 23% per frame at 30 fps.
            val k = if (follow.set) min(1f, 7f * dt) else 1f
            follow.set = true
            camTo[0] = camNow[0] + (tx - camNow[0]) * k; camTo[1] = camNow[1] + (ty2 - camNow[1]) * k
            // camDur is 0, so camera() lands on camTo exactly. While a followed body exists, this
            // overrides whatever look() set.
            camStart[0] = camTo[0]; camStart[1] = camTo[1]; camDur = 0L
        }
        // shake decays
        if (shakeLeft > 0f) {
            shakeLeft -= dt
            // The amplitude is 1.2% of the board width while 0.3 s or more is left, then it
            // shrinks linearly to zero.
            val a = boardW * 0.012f * (shakeLeft.coerceAtLeast(0f) / 0.3f).coerceAtMost(1f)
            shakeX = sin(clock * 90f) * a; shakeY = cos(clock * 70f) * a
        } else { shakeX = 0f; shakeY = 0f }
        // facing and animation frames
        for (s in items.values) {
            val a = s.anim
            if (a == null && s.walk == 0f && (control == null || s.id != control!!.id)) continue
            if (s.body == 1) {
                if (s.walk == 0f && (control == null || s.id != control!!.id)) {
                    if (s.vx > 0.5f) s.dir = 1f else if (s.vx < -0.5f) s.dir = -1f
                }
                s.flip = s.dir < 0f
            }
            if (a != null) {
                val moving = abs(s.vx) > 2f
                val name = when {
                    // While in the air it shows "jump" when rising, and "fall" when falling if
                    // that cycle exists, else "jump".
                    s.body == 1 && !s.grounded -> if (s.vy < 0f) "jump" else if ("fall" in a) "fall" else "jump"
                    moving -> "run"
                    else -> "idle"
                }
                // An item whose animation has none of the named cycles keeps its current frame.
                val cycle = a[name] ?: a["run"] ?: a["idle"] ?: continue
                // The double modulo keeps the index at zero or above, even for a negative
                // clock·fps.
                s.frame = cycle[((clock * s.fps).toInt() % cycle.size + cycle.size) % cycle.size]
            }
        }
        val grav = gravityY // sparks fall with the world, or by the board's height without gravity
        val iter = sparks.iterator()
        while (iter.hasNext()) {
            val p = iter.next()
            p.life -= dt
            if (p.life <= 0f) { iter.remove(); continue }
            p.vy += if (grav == 0f) boardH * 0.6f * dt else grav * 0.6f * dt
            p.x += p.vx * dt; p.y += p.vy * dt
        }
        // the step's events go to the game in one batch
        if (events.length() > 0) {
            val json = events.toString()
            // The array is emptied in place, so the same JSONArray collects the next step's
            // events.
            while (events.length() > 0) events.remove(events.length() - 1)
            try { listener?.onEvents(json) } catch (_: Throwable) {}
        }
    }

    // Parallax: an item follows the camera by its depth; fixed items
    // stand still.
    private fun camX(s: Item): Float = if (s.fixed) 0f else camNow[0] * s.depth + shakeX
    private fun camY(s: Item): Float = if (s.fixed) 0f else camNow[1] * s.depth + shakeY

    // Pictures: a sheet cut into frames, kept by name. An empty cut keeps
    // whatever was there.
    private val pictures = HashMap<String, List<Bitmap>>()
    private val smooth = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val dst = RectF()
    private val synth = Synth()

    /**
     * frames is kept to 1..16. A failed cut keeps the old picture.
     */
    fun picture(name: String, data: String, frames: Double) {
        val cells = try {
            SceneArt.cut(data, frames.toInt().coerceIn(1, 16))
        } catch (_: Throwable) { emptyList() }
        if (cells.isNotEmpty()) {
            pictures[name] = cells
            invalidate()
        }
        // Debug property bit 0x100: dump the sheet and its frames to files.
        try {
            val p = Class.forName("android.os.SystemProperties")
            val flags = (p.getMethod("get", String::class.java).invoke(null, "debug.wheeel.world") as String)
                .toIntOrNull() ?: 0
            if (flags and 0x100 != 0) {
                val dir = File(context.getExternalFilesDir(null), "art").also { it.mkdirs() }
                val comma = data.indexOf(',')
                File(dir, "$name-sheet.img").writeBytes(
                    Base64.decode(if (comma >= 0) data.substring(comma + 1) else data, 0))
                cells.forEachIndexed { i, b ->
                    File(dir, "$name-$i.png").outputStream().use {
                        b.compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                }
            }
        } catch (e: Throwable) { Log.w("WheeelScene", "art dump failed: $e") }
    }

    // Debug property bit 0x200: record the sound to files. Off by default.
    private val recordDir: File? = try {
        val p = Class.forName("android.os.SystemProperties")
        val flags = (p.getMethod("get", String::class.java).invoke(null, "debug.wheeel.world") as String)
            .toIntOrNull() ?: 0
        if (flags and 0x200 != 0) File(context.getExternalFilesDir(null), "audio").also { it.mkdirs() }
            .also { Synth.tee = File(it, "fx.raw") }
        else null
    } catch (_: Throwable) { null }

    private fun musicLog(what: String) {
        recordDir ?: return
        Log.i("WheeelSound", "rec ${System.currentTimeMillis()} $what")
    }

    // Sound on or off as a whole.
    fun sound(on: Boolean) { synth.on = on; loud = on; settle() }
    private var musicLevel = 1f
    private var musicOn = true

    // Music and effects levels and switches.
    fun volume(json: String) {
        val o = try { JSONObject(json) } catch (_: Exception) { return }
        if (o.has("music")) musicLevel = o.optDouble("music", 1.0).toFloat().coerceIn(0f, 1f)
        if (o.has("effects")) synth.effects = o.optDouble("effects", 1.0).toFloat().coerceIn(0f, 1f)
        if (o.has("musicOn")) musicOn = o.optBoolean("musicOn", true)
        if (o.has("effectsOn")) synth.on = o.optBoolean("effectsOn", true)
        // The synth's tune follows the music setting.
        synth.tune = if (musicOn) musicLevel else 0f
        applyVolume()
        settle()
    }

    // The current levels and switches, as JSON.
    fun volumes(): String = JSONObject()
        .put("music", musicLevel.toDouble())
        .put("effects", synth.effects.toDouble())
        .put("musicOn", musicOn).put("effectsOn", synth.on).toString()

    internal fun effect(kind: String, gain: Float, pan: Float) = synth.play(kind, gain, pan)

    // Short sounds ride the Synth.
    fun beep(kind: String) = synth.play(kind)

    // Music: a named track when given one, else the synth plays the
    // melody and bass.
    fun music(json: String) {
        // Bad JSON is read as {}: the track stops and the synth gets its defaults.
        val o = try { JSONObject(json) } catch (_: Exception) { JSONObject() }
        if (o.has("track")) {
            val name = o.optString("track")
            play(name, o.optDouble("volume", 0.6).toFloat().coerceIn(0f, 1f))
            return
        }
        stopTrack()
        val bpm = o.optDouble("bpm", 120.0)
        val melody = o.optString("melody")
        val bass = o.optString("bass")
        synth.music(bpm, melody, bass, o.optDouble("volume", 0.6))
    }

    // Tracks: bytes from the game, one file each in the cache.
    private val tracks = HashMap<String, File>()
    private var playing = ""
    private var trackVolume = 0.6f
    internal fun hasTrack(name: String): Boolean = name in tracks

    fun track(name: String, data: String) {
        try {
            val at = data.indexOf(','); val b64 = if (at >= 0) data.substring(at + 1) else data
            val bytes = Base64.decode(b64, 0)
            val dir = File(context.cacheDir, "wheeel-music").also { it.mkdirs() }
            // The file name is built from the name's hash and the byte count. A file of the same
            // length is reused without being written again.
            val file = File(dir, "t${Integer.toHexString(name.hashCode())}-${bytes.size}.m4a")
            if (!file.isFile || file.length() != bytes.size.toLong()) file.writeBytes(bytes)
            tracks[name] = file
            Log.i("WheeelSound", "track '$name' ${bytes.size} bytes")
            // It was picked before it arrived: now it has arrived.
            if (playing == name && player == null) play(name, trackVolume)
        } catch (_: Throwable) {}
    }

    // The track playing, and the one fading out behind it.
    private var player: MediaPlayer? = null
    private var leaving: MediaPlayer? = null
    // Ready = onPrepared fired; start() before that is an error.
    private var ready = false
    private var loud = true

    // Crossfade: the leaving track fades out while the new one fades in.
    private var fadeIn = 1f
    private var leavingLevel = 0f
    /**
     * Each 50 ms tick lowers the leaving track by 0.06 and raises the new one by 0.05, so a
     * fade-in from 0 takes 20 ticks, about one second.
     */
    private val fader: Runnable = object : Runnable {
        override fun run() {
            var more = false
            leaving?.let { old ->
                leavingLevel -= 0.06f
                if (leavingLevel <= 0f) {
                    try { old.stop(); old.release() } catch (_: Throwable) {}
                    leaving = null
                } else {
                    try { old.setVolume(leavingLevel, leavingLevel) } catch (_: Throwable) {}
                    more = true
                }
            }
            if (player != null && ready && fadeIn < 1f) {
                fadeIn = min(1f, fadeIn + 0.05f)
                applyVolume()
                more = true
            }
            if (more) postDelayed(this, 50)
        }
    }

    // Switch to a track by name; an empty name fades the music out.
    private fun play(name: String, volume: Float) {
        if (name.isEmpty()) { playing = ""; fadeOut(); return }
        // Asking again for the playing track only sets its level and its play or pause state
        // again.
        if (playing == name && player != null) { trackVolume = volume; applyVolume(); settle(); return }
        // A track replaces the synth's music, never stacks on it.
        fadeOut()
        trackVolume = volume
        // The synth's music is silenced so a track never plays on top of it.
        synth.music(120.0, "", "", 0.0)
        playing = name
        // A track that has not arrived yet stays in `playing`; track() starts it when the bytes
        // come in.
        val file = tracks[name] ?: return
        // When recording, keep a copy of every track played.
        recordDir?.let { dir ->
            try {
                val copy = File(dir, "$name.m4a")
                if (!copy.isFile || copy.length() != file.length()) file.copyTo(copy, overwrite = true)
            } catch (_: Throwable) {}
        }
        musicLog("start $name")
        val p = MediaPlayer()
        try {
            p.setAudioAttributes(AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_GAME).build())
            p.setDataSource(file.absolutePath)
            p.isLooping = true
            // The player starts silent; the fader raises it once onPrepared has fired.
            fadeIn = 0f
            p.setVolume(0f, 0f)
            ready = false
            // The check skips the callback for a player that was replaced before it got ready.
            p.setOnPreparedListener { if (player === it) { ready = true; settle(); fade() } }
            // A player that failed is dropped.
            p.setOnErrorListener { who, _, _ ->
                if (player === who) { player = null; ready = false; try { who.release() } catch (_: Throwable) {} }
                // Returning true marks the error as handled, so MediaPlayer does not go on to
                // report completion.
                true
            }
            player = p
            p.prepareAsync()
        } catch (_: Throwable) { player = null; try { p.release() } catch (_: Throwable) {} }
    }

    // The track's volume times the music setting.
    private fun level(): Float = trackVolume * (if (musicOn) musicLevel else 0f)

    private fun applyVolume() {
        val v = level() * fadeIn
        musicLog("level $playing $v")
        try { player?.setVolume(v, v) } catch (_: Throwable) {}
    }

    // The playing track becomes the leaving one and fades out.
    private fun fadeOut() {
        // Only one track can be leaving: an older leaving player is released at once, without a
        // fade.
        val old = player ?: return
        musicLog("leave $playing")
        player = null
        ready = false
        leaving?.let { try { it.release() } catch (_: Throwable) {} }
        leaving = old
        // The leaving track fades from the level it is audible at right now.
        leavingLevel = level() * fadeIn
        fade()
    }

    private fun fade() {
        // The callback is removed first, so only one fader loop ever runs.
        removeCallbacks(fader)
        post(fader)
    }

    // Music plays only when sound and music are on and the view is seen.
    private fun wanted(): Boolean = loud && musicOn && windowVisibility == View.VISIBLE && isAttachedToWindow

    private fun stopTrack() {
        leaving?.let { try { it.release() } catch (_: Throwable) {} }
        leaving = null
        player?.let { p ->
            player = null
            ready = false
            try { p.stop() } catch (_: Throwable) {}
            try { p.release() } catch (_: Throwable) {}
        }
    }

    // Start or pause the prepared player to match wanted().
    private fun settle() {
        val p = player ?: return
        if (!ready) return
        try {
            if (wanted()) {
                if (!p.isPlaying) p.start()
            } else if (p.isPlaying) p.pause()
        } catch (_: Throwable) {}
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        synth.stop()
        stopTrack()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        synth.paused = visibility != View.VISIBLE || !running
        // Posted, so settle() runs after this visibility change has been applied.
        post { settle() }
    }

    private val sweep = Runnable { dropStale() }

    // The world empties: items not pushed again soon are dropped. The
    // camera stays.
    fun clear() {
        // Items get 150 ms of grace. Those pushed again in time survive with their easing state,
        // so a full re-push does not flash or restart.
        held = null
        fingers.clear()
        for (s in items.values) s.stale = true
        removeCallbacks(sweep)
        postDelayed(sweep, SceneMath.CLEAR_WAIT_MS)
    }

    private fun dropStale() {
        removeCallbacks(sweep)
        var gone = false
        val iter = items.values.iterator()
        while (iter.hasNext()) {
            if (iter.next().stale) { iter.remove(); gone = true }
        }
        if (gone) {
            sorted = null
            invalidate()
        }
    }

    // A push of items: new ones are added, known ones updated, marked
    // ones removed.
    fun apply(json: String) {
        val arr = try { JSONArray(json) } catch (_: Exception) { return }
        val now = AnimationUtils.currentAnimationTimeMillis()
        // Computed before any item is touched, because it compares the pushed x and y with the
        // targets the items hold now.
        val reshaped = reshapedBodies(arr)
        for (i in 0 until minOf(arr.length(), 2000)) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id")
            if (id.isEmpty()) continue
            if (o.optBoolean("remove")) { if (items.remove(id) != null) sorted = null; continue }
            val item = items[id]
            if (item == null) {
                if (items.size >= SceneMath.MAX_ITEMS) continue
                val s = Item(id, count++)
                items[id] = s
                sorted = null
                set(s, o, now, instant = true, snap = false) // arrives already where it said
            } else {
                item.stale = false
                set(item, o, now, instant = false, snap = id in reshaped)
            }
        }
        // The first push after clear() ends the grace period at once: anything that push did not
        // name is dropped now.
        if (items.values.any { it.stale }) dropStale()
        invalidate()
    }

    // Moved items of one colour that touch form a group; a group whose
    // pieces did not all move alike changed shape, and its pieces jump
    // instead of easing.
    private fun reshapedBodies(list: JSONArray): Set<String> {
        data class Moved(val id: String, val c: Int, val x: Float, val y: Float, val dx: Float, val dy: Float)
        val moved = ArrayList<Moved>()
        for (i in 0 until minOf(list.length(), 2000)) {
            val o = list.optJSONObject(i) ?: continue
            if (o.optBoolean("remove")) continue
            val s = items[o.optString("id")] ?: continue
            val x = if (o.has("x")) o.optDouble("x", s.to[0].toDouble()).toFloat() else s.to[0]
            val y = if (o.has("y")) o.optDouble("y", s.to[1].toDouble()).toFloat() else s.to[1]
            if (x != s.to[0] || y != s.to[1]) {
                moved.add(Moved(s.id, s.color, x, y, x - s.to[0], y - s.to[1]))
                if (moved.size >= 400) break
            }
        }
        // With fewer than two items moving there is no group to break apart.
        if (moved.size < 2) return emptySet()

        // A plain union-find without path compression. Up to 400 moved items make at most about
        // 80,000 pairs.
        val parent = IntArray(moved.size) { it }
        fun root(x: Int): Int { var r = x; while (parent[r] != r) r = parent[r]; return r }
        fun join(a: Int, b: Int) { parent[root(a)] = root(b) }

        for (i in moved.indices) for (j in i + 1 until moved.size) {
            val a = moved[i]; val b = moved[j]
            if (a.c != b.c) continue
            val s = items[a.id] ?: continue
            val t = items[b.id] ?: continue
            // Touching is tested at the old targets, before this push moves anything.
            if (SceneMath.touching(s.to[0], s.to[1], s.to[2], s.to[3], t.to[0], t.to[1], t.to[2], t.to[3])) join(i, j)
        }

        val out = HashSet<String>()
        for (i in moved.indices) {
            if (root(i) != i) continue
            val group = moved.indices.filter { root(it) == i }
            if (group.size < 2) continue
            val dx = group.map { moved[it].dx }
            val dy = group.map { moved[it].dy }
            val s = items[moved[i].id] ?: continue
            // The tolerance is 2% of the group root's larger side: a 50-unit block allows 1 unit.
            if (!SceneMath.asOne(dx, dy, max(s.to[2], s.to[3]) * 0.02f)) {
                for (id in group) out.add(moved[id].id)
            }
        }
        return out
    }

    // Applies one item's pushed props. instant: no easing; snap: x and y
    // shift the whole way at once.
    private fun set(item: Item, o: JSONObject, at: Long, instant: Boolean, snap: Boolean) {
        if (o.has("shape")) item.shape = o.optString("shape", item.shape)
        if (o.has("image")) { item.shape = "image"; item.text = o.optString("image").take(200) }
        if (o.has("body")) {
            item.body = when (o.optString("body")) {
                "dynamic" -> 1; "static" -> 2; "kinematic" -> 3; else -> 0
            }
            engine = engine || item.body != 0
        }
        if (o.has("solid")) item.solid = o.optBoolean("solid")
        // A one-way platform is always solid.
        if (o.has("oneway")) { item.oneway = o.optBoolean("oneway"); if (item.oneway) item.solid = true }
        if (o.has("sensor")) item.sensor = o.optBoolean("sensor")
        // A solid or sensor pushed without a body becomes static, so the engine feels it.
        if ((item.solid || item.sensor) && item.body == 0) { item.body = 2; engine = true }
        if (o.has("tag")) item.tag = o.optString("tag").take(40)
        if (o.has("vx")) item.vx = o.optDouble("vx", 0.0).toFloat()
        if (o.has("vy")) item.vy = o.optDouble("vy", 0.0).toFloat()
        if (o.has("gravity")) item.gravity = o.optDouble("gravity", 1.0).toFloat()
        if (o.has("hit")) item.hit = o.optDouble("hit", 1.0).toFloat().coerceIn(0.1f, 1.5f)
        if (o.has("bounce")) item.bounce = o.optDouble("bounce", 0.0).toFloat().coerceIn(0f, 1f)
        if (o.has("walk")) {
            item.walk = o.optDouble("walk", 0.0).toFloat()
            // a walker without a body becomes a dynamic one
            if (item.body == 0) { item.body = 1; engine = true }
        }
        if (o.has("edges")) item.edges = o.optBoolean("edges")
        // safe arrives in ms, is kept in seconds, and is capped at 10 s.
        if (o.has("safe")) item.safe = (o.optDouble("safe", 0.0) / 1000f).toFloat().coerceIn(0f, 10f)
        if (o.has("depth")) item.depth = o.optDouble("depth", 1.0).toFloat().coerceIn(0f, 1f)
        if (o.has("fps")) item.fps = o.optDouble("fps", 8.0).toFloat().coerceIn(1f, 30f)
        o.optJSONObject("anim")?.let { a ->
            val m = HashMap<String, IntArray>()
            val keys = a.keys()
            while (keys.hasNext()) { val k = keys.next()
                if (k == "fps") { item.fps = a.optDouble("fps", 8.0).toFloat().coerceIn(1f, 30f); continue }
                val v = a.optJSONArray(k) ?: continue
                if (v.length() <= 0) continue
                // Each named cycle holds at most 16 frames.
                m[k] = IntArray(minOf(v.length(), 16)) { n -> v.optInt(n) }
            }
            // An anim with no usable cycles clears the item's animation.
            item.anim = if (m.isEmpty()) null else m
        }
        // a body that fell out comes back when it is placed again
        if (item.out && (o.has("x") || o.has("y"))) item.out = false
        // Bodies the engine moves never ease; -1 lets the push rhythm decide.
        val ms = if (item.body == 1 || item.body == 3) 0L
                 else if (o.has("ms")) o.optLong("ms", 0L).coerceIn(0L, 10000L) else -1L
        var dur = if (instant) 0L else ms
        // Each number eases over the time since its own last change.
        current(item, at)
        var changed = false
        for (k in NUMBERS.indices) {
            val key = NUMBERS[k]
            if (!o.has(key)) continue
            val d = o.optDouble(key, Double.NaN)
            if (d.isNaN() || d.isInfinite()) continue
            val v = d.toFloat()
            if (v == item.to[k]) continue
            // A snap moves start by the same amount as the target, so an ease already under way
            // carries on from a shifted place instead of restarting. For example, start 10 and
            // target 20 with a new x of 30 gives start 20 and target 30. Snapped x and y do not
            // set changed, so t0 and dur stay as they were.
            if (snap && k < 2) { item.start[k] += v - item.to[k]; item.to[k] = v; continue }
            item.to[k] = v
            val gap = if (item.changedAt[k] > 0L) at - item.changedAt[k] else 0L
            // The ease lasts as long as the slowest-changing prop needs.
            if (!instant && ms != 0L) dur = max(dur, SceneMath.stepTime(gap, item.gap[k], ms))
            item.gap[k] = gap
            item.changedAt[k] = at
            changed = true
        }
        // A -1 still standing here means no timing was found, and the item jumps.
        if (dur < 0L) dur = 0L
        if (changed) {
            // The ease starts from the on-screen position, or straight at the target when the
            // duration is 0.
            for (k in 0 until 6) item.start[k] = if (dur > 0L) item.now[k] else item.to[k]
            item.t0 = at; item.dur = dur
        }
        if (o.has("color")) item.color = SceneMath.color(o.optString("color"), item.color)
        if (o.has("stroke")) item.stroke = o.optDouble("stroke", 0.0).toFloat()
        if (o.has("round")) item.round = o.optDouble("round", 0.0).toFloat()
        if (o.has("text")) item.text = o.optString("text").take(200)
        if (o.has("size")) item.size = o.optDouble("size", 0.0).toFloat()
        if (o.has("z")) { item.z = o.optInt("z"); sorted = null }
        if (o.has("press")) item.press = o.optBoolean("press")
        if (o.has("stick")) item.stick = o.optBoolean("stick")
        if (o.has("pad")) item.pad = o.optBoolean("pad")
        if (o.has("hide")) item.hide = o.optBoolean("hide")
        if (o.has("fixed")) item.fixed = o.optBoolean("fixed")
        if (o.has("flip")) item.flip = o.optBoolean("flip")
        if (o.has("glow")) item.glow = o.optDouble("glow", 0.0).toFloat().coerceAtLeast(0f)
        if (o.has("trail")) item.trail = o.optBoolean("trail")
        if (o.has("stiff")) item.stiff = o.optBoolean("stiff")
        if (o.has("frame")) item.frame = o.optInt("frame")
        o.optJSONArray("pts")?.let { a ->
            item.pts = FloatArray(minOf(a.length(), SceneMath.MAX_POINTS)) { a.optDouble(it, 0.0).toFloat() }
        }
    }

    // Where each prop is along its way at this instant. False once every
    // prop arrived.
    private fun current(item: Item, at: Long): Boolean {
        val k = SceneMath.progress(at, item.t0, item.dur)
        for (i in 0 until 6) item.now[i] = SceneMath.between(item.start[i], item.to[i], k)
        return k < 1f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val fit = SceneMath.fit(width.toFloat(), height.toFloat(), boardW, boardH)
        val u = fit[0]
        // The view has not been laid out yet, so there is nothing to draw.
        if (u <= 0f) return
        // Stable sort: equal z keeps push order. The top z of the world
        // splits the world from the overlay above it.
        val sorted = this.sorted ?: items.values.sortedWith(compareBy<Item>({ it.z }, { it.order }))
            .also { this.sorted = it; worldTop = it.filter { s -> !s.fixed }.maxOfOrNull { s -> s.z } ?: Int.MIN_VALUE }
        val now = AnimationUtils.currentAnimationTimeMillis()
        var moving = camera(now)
        val stepping = engine && running
        if (stepping) {
            val nanos = System.nanoTime()
            // a long pause is not one long step: at most a 30th of a second
            val dt = if (lastFrame == 0L) 0f else min((nanos - lastFrame) / 1e9f, 1f / 30f)
            lastFrame = nanos
            if (dt > 0f) step(dt)
            // The follow inside step() may have moved camTo, so the camera is read again before
            // drawing.
            camera(now) // the step may have moved the camera
        } else lastFrame = 0L
        canvas.save()
        canvas.translate(fit[1], fit[2])
        canvas.scale(u, u)
        canvas.clipRect(0f, 0f, boardW, boardH)
        // Pass 0 draws the world under the zoom; pass 1 the fixed overlay
        // above it.
        for (pass in 0..1) {
            if (pass == 0 && zoomNow != 1f) {
                canvas.save()
                // The zoom pivots at the board's centre horizontally and 60% of the way down.
                canvas.scale(zoomNow, zoomNow, boardW / 2f, boardH * 0.6f)
            }
            for (s in sorted) {
                // The overlay pass takes fixed items that sit above the world's top z, and fixed
                // pressables at any z. Fixed items at or below the world's top z draw in pass 0,
                // under the zoom.
                if ((s.fixed && (s.z > worldTop || s.press)) != (pass == 1)) continue
                if (current(s, now)) moving = true
                if (s.hide) continue
                // A safe item blinks, off for 0.1 s in every 0.2 s.
                if (s.safe > 0f && ((clock * 10f).toInt() and 1) == 1) continue // blink while safe
                val cx = s.now[0] - camX(s); val cy = s.now[1] - camY(s)
                // Items with pts skip the view check, because their points are not bounded by x,
                // y, w and h.
                if (s.pts.isNotEmpty() || SceneMath.inView(cx, cy, s.now[2], s.now[3], s.size, boardW, boardH)) {
                    // A shadow on the ground under a body, smaller the higher it is.
                    if (fxShadows && s.body == 1) {
                        val foot = s.now[1] + s.hit * s.now[3] / 2f
                        val floor: Float? = if (s.grounded) foot
                            else if (!s.groundY.isNaN() && abs(s.groundX - s.now[0]) < s.now[2] * 4f) s.groundY + s.hit * s.now[3] / 2f
                            else null
                        if (floor != null && floor >= foot - 1f) {
                            val gap = floor - foot
                            // For example, with h 20 and the floor 40 below the feet, k is 1 -
                            // 40/80 = 0.5; it never drops below 0.3.
                            val k = (1f - gap / (s.now[3] * 4f)).coerceIn(0.3f, 1f)
                            paint.style = Paint.Style.FILL; paint.color = 0x55000000
                            canvas.drawOval(cx - s.now[2] * 0.55f * k, floor - camY(s) - s.now[3] * 0.03f,
                                cx + s.now[2] * 0.55f * k, floor - camY(s) + s.now[3] * 0.11f, paint)
                        }
                    }
                    if (s.glow > 0f) { // behind the thing it lights
                        canvas.save(); canvas.translate(cx, cy); canvas.scale(s.glow, s.glow)
                        canvas.drawCircle(0f, 0f, 1f, bloomPaint)
                        canvas.restore()
                    }
                    paint.color = s.color
                    // held buttons dim
                    paint.alpha = if (s.id == held || s.id in fingers.values) Color.alpha(s.color) * 6 / 10
                                  else Color.alpha(s.color)
                    if (fxHaze > 0f && s.depth < 1f && !s.fixed) {
                        // For example, haze 1 at depth 0 leaves 30% of the alpha.
                        paint.alpha = (paint.alpha * (1f - fxHaze * (1f - s.depth) * 0.7f)).toInt()
                    }
                    // Creature sprites lean and squash as they move.
                    val dancing = s.body == 1 && !s.stiff && s.shape == "image"
                    val pose = (dancing || s.flip) ||
                        ((s.pts.isNotEmpty() && !s.fixed && s.shape != "poly") && (camNow[0] != 0f || camNow[1] != 0f))
                    if (pose) {
                        canvas.save()
                        // lines and dots are in world coordinates: move them by the camera
                        if (s.shape == "lines" || s.shape == "dots") canvas.translate(-camX(s), -camY(s))
                        if (dancing) {
                            val walking = abs(s.vx) > 2f
                            val step = clock * s.fps * 1.7f + s.order
                            val scale = 1f + s.sq + (if (s.grounded && !walking) sin(clock * 3f + s.order) * 0.025f else 0f)
                            if (s.grounded && walking) canvas.translate(0f, -abs(sin(step.toDouble())).toFloat() * s.now[3] * 0.05f)
                            // It leans 4° on the ground and 7° in the air, pivoting at the feet.
                            if (walking) canvas.rotate((if (s.vx > 0) 1f else -1f) * (if (s.grounded) 4f else 7f), cx, cy + s.now[3] / 2f) // lean into the run
                            // It grows taller and thinner together, so a squash reads as a change
                            // of shape more than of size.
                            canvas.scale(1f - s.sq * 0.6f, scale, cx, cy + s.now[3] / 2f)
                        }
                        if (s.flip) canvas.scale(-1f, 1f, cx, cy)
                    }
                    paint.style = if (s.stroke > 0f) Paint.Style.STROKE else Paint.Style.FILL
                    paint.strokeWidth = s.stroke
                    val hw = s.now[2] / 2f
                    val hh = s.now[3] / 2f
                    box.set(cx - hw, cy - hh, cx + hw, cy + hh)
                    val drawn = when (s.shape) {
                        "arc" -> { canvas.drawArc(box, s.now[4], s.now[5], s.stroke <= 0f, paint); true }
                        "oval" -> { canvas.drawOval(box, paint); true }
                        "poly" -> {
                            if (s.pts.size >= 6) {
                                path.rewind()
                                path.moveTo(cx + s.pts[0], cy + s.pts[1])
                                var i = 2
                                while (i + 1 < s.pts.size) { path.lineTo(cx + s.pts[i], cy + s.pts[i + 1]); i += 2 }
                                path.close()
                                canvas.drawPath(path, paint)
                            }
                            true
                        }
                        "text" -> {
                            paint.style = Paint.Style.FILL
                            paint.textSize = if (s.size > 0f) s.size else 12f
                            paint.textAlign = Paint.Align.CENTER
                            paint.typeface = Typeface.DEFAULT_BOLD
                            val fm = paint.fontMetrics
                            canvas.drawText(s.text, cx, cy - (fm.ascent + fm.descent) / 2f, paint)
                            true
                        }
                        "image" -> {
                            val pics = pictures[s.text]
                            if (pics.isNullOrEmpty()) {
                                // no picture yet: a rounded box holds its place
                                paint.style = Paint.Style.FILL
                                canvas.drawRoundRect(box, min(s.now[2], s.now[3]) / 4f, min(s.now[2], s.now[3]) / 4f, paint)
                            } else {
                                val bitmap = pics[((s.frame % pics.size) + pics.size) % pics.size]
                                val k = min(s.now[2] / bitmap.width, s.now[3] / bitmap.height) // fit inside the box
                                val w = bitmap.width * k
                                val h = bitmap.height * k
                                val bottom = cy + hh // the picture stands on the bottom of its box
                                if (s.trail && s.wakeN > 0 && abs(s.vx) + abs(s.vy) > 1f) {
                                    for (i in s.wakeN - 1 downTo 0) {
                                        val ox = s.wake[i * 2] - s.now[0]; val oy = s.wake[i * 2 + 1] - s.now[1]
                                        dst.set(cx - w / 2 + ox, bottom - h + oy, cx + w / 2 + ox, bottom + oy)
                                        // Ghost alphas run 90, 70, 50 and 30 from newest to
                                        // oldest; the oldest is drawn first, so newer ghosts lie
                                        // on top.
                                        smooth.alpha = 90 - i * 20
                                        canvas.drawBitmap(bitmap, null, dst, smooth)
                                    }
                                }
                                dst.set(cx - w / 2, bottom - h, cx + w / 2, bottom)
                                smooth.alpha = paint.alpha
                                canvas.drawBitmap(bitmap, null, dst, smooth)
                            }
                            true
                        }
                        "dots" -> {
                            paint.style = Paint.Style.FILL
                            val r = if (s.size > 0f) s.size else 1f
                            var i = 0
                            while (i + 1 < s.pts.size) { canvas.drawCircle(s.pts[i], s.pts[i + 1], r, paint); i += 2 }
                            true
                        }
                        "lines" -> {
                            paint.style = Paint.Style.STROKE
                            // 1/u units is one screen pixel.
                            paint.strokeWidth = if (s.stroke > 0f) s.stroke else 1f / u
                            // drawLines takes whole groups of four; a leftover pair is not drawn.
                            if (s.pts.size >= 4) canvas.drawLines(s.pts, 0, (s.pts.size / 4) * 4, paint)
                            true
                        }
                        else -> false
                    }
                    if (!drawn) {
                        if (s.round > 0f) canvas.drawRoundRect(box, s.round, s.round, paint)
                        else canvas.drawRect(box, paint)
                    }
                    if (pose) canvas.restore()
                }
            }
            if (pass == 0) {
                if (sparks.isNotEmpty()) {
                    paint.style = Paint.Style.FILL
                    for (p in sparks) {
                        paint.color = p.color
                        paint.alpha = (255f * (p.life / 0.6f).coerceIn(0f, 1f)).toInt()
                        // Sparks move with the camera alone: no depth and no shake.
                        canvas.drawRect(p.x - camNow[0] - p.size / 2f, p.y - camNow[1] - p.size / 2f,
                            p.x - camNow[0] + p.size / 2f, p.y - camNow[1] + p.size / 2f, paint)
                    }
                }
                if (zoomNow != 1f) canvas.restore()
                // Water, weather, night, vignette and flash over the world.
                overlays(canvas, sorted, u)
            }
        }
        canvas.restore()
        // Frames keep coming while anything eases or the engine runs, and stop once everything is
        // still.
        if (moving || stepping) postInvalidateOnAnimation()
    }

    private fun overlays(canvas: Canvas, sorted: List<Item>, u: Float) {
        paint.style = Paint.Style.FILL
        if (!fxWater.isNaN()) {
            val wy = fxWater - camNow[1]
            // water, once its surface is on screen
            if (wy < boardH) {
                paint.color = 0x663A8DDE
                canvas.drawRect(0f, wy, boardW, boardH, paint)
                paint.color = 0x99FFFFFF.toInt()
                val step = boardW / 12f; var x = -((camNow[0] * 0.6f + clock * step) % step)
                while (x < boardW) { canvas.drawRect(x, wy, x + step * 0.45f, wy + boardH * 0.006f, paint); x += step }
            }
        }
        if (fxWeather.isNotEmpty()) {
            val n = drops.size / 4
            if (dropsFor != fxWeather) {
                dropsFor = fxWeather
                // The drops are laid out by fixed formulas, so the same weather always starts in
                // the same pattern.
                for (i in 0 until n) { // fixed seeds: the same pattern every time
                    drops[i * 4] = (i * 37 % 100) / 100f * boardW
                    drops[i * 4 + 1] = (i * 53 % 100) / 100f * boardH
                    drops[i * 4 + 2] = 0.7f + (i * 17 % 10) / 16f
                    drops[i * 4 + 3] = i.toFloat()
                }
            }
            // Weather moves by the last step's dt, so it slows down in slow motion along with the
            // world.
            val dt = lastDt
            for (i in 0 until n) {
                val speed = drops[i * 4 + 2]
                when (fxWeather) {
                    "rain" -> { drops[i * 4 + 1] += boardH * 1.7f * speed * dt; drops[i * 4] -= boardW * 0.3f * speed * dt }
                    "snow" -> { drops[i * 4 + 1] += boardH * 0.13f * speed * dt
                                drops[i * 4] += sin(clock * 1.3f + i) * boardW * 0.03f * dt }
                    else -> { drops[i * 4 + 1] += boardH * 0.2f * speed * dt
                              drops[i * 4] -= boardW * (0.12f + sin(clock * 2f + i) * 0.08f) * dt }
                }
                // past the bottom: back to the top at a new x; sides wrap
                if (drops[i * 4 + 1] > boardH) {
                    drops[i * 4 + 1] -= boardH
                    // A drop comes back in at a column that depends on the clock, so the pattern
                    // does not repeat exactly.
                    drops[i * 4] = ((i * 37 + (clock * 60f).toInt()) % 100) / 100f * boardW
                }
                if (drops[i * 4] < 0f) drops[i * 4] += boardW else if (drops[i * 4] > boardW) drops[i * 4] -= boardW
                val px = drops[i * 4]; val py = drops[i * 4 + 1]
                when (fxWeather) {
                    "rain" -> {
                        paint.color = 0x99CFE6FF.toInt(); paint.strokeWidth = boardW * 0.003f
                        canvas.drawLine(px, py, px - boardW * 0.012f, py + boardH * 0.04f, paint)
                    }
                    "snow" -> {
                        paint.color = 0xDDFFFFFF.toInt()
                        canvas.drawCircle(px, py, boardW * 0.006f * speed, paint)
                    }
                    else -> {
                        paint.color = if (i % 2 == 0) 0xCCE08A2E.toInt() else 0xCCB5651D.toInt()
                        canvas.drawRect(px, py, px + boardW * 0.016f, py + boardW * 0.009f, paint)
                    }
                }
            }
        }
        val dim = darkness()
        if (dim > 0.02f) {
            // The night is drawn on a quarter-size layer, lights cut out of it.
            val w = max(16, (boardW * u / 4f).toInt()); val h = max(16, (boardH * u / 4f).toInt())
            var buf = dark?.takeIf { it.width == w && it.height == h }
            if (buf == null) {
                dark?.recycle()
                buf = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { dark = it; darkCanvas = Canvas(it) }
            }
            val bc = darkCanvas!!
            // The layer is wiped every frame, so lights cut on the last frame do not linger.
            bc.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // Dusk is warmer than the depth of the night.
            val depth = (1f - dim / max(0.001f, fxNight.coerceAtLeast(dim))).coerceIn(0f, 1f)
            bc.drawColor(Color.argb((dim * 215f).toInt(), (10 + 150 * depth).toInt(), (14 + 60 * depth).toInt(), (48 - 20 * depth).toInt()))
            val k = w / boardW
            for (s in sorted) {
                if (s.glow <= 0f || s.hide || s.fixed) continue
                val cx = (s.now[0] - camX(s)) * k; val cy = (s.now[1] - camY(s)) * k
                // A light cuts a hole 1.7 times its glow, measured in layer pixels.
                val r = s.glow * k * 1.7f
                if (cx + r < 0 || cx - r > w || cy + r < 0 || cy - r > h) continue
                bc.save(); bc.translate(cx, cy); bc.scale(r, r)
                bc.drawCircle(0f, 0f, 1f, lightPaint)
                bc.restore()
            }
            dst.set(0f, 0f, boardW, boardH)
            smooth.alpha = 255
            canvas.drawBitmap(buf!!, null, dst, smooth)
        }
        if (fxVignette > 0f) {
            vignettePaint.alpha = (fxVignette * 210f).toInt()
            canvas.save(); canvas.translate(boardW / 2f, boardH / 2f); canvas.scale(boardW * 0.75f, boardH * 0.75f)
            // With the scale of 0.75 board, ±0.67 covers the whole board, and the gradient's
            // radius 1 reaches 0.75 of the board's size.
            canvas.drawRect(-0.67f, -0.67f, 0.67f, 0.67f, vignettePaint)
            canvas.restore()
        }
        if (flashLeft > 0f) {
            paint.color = flashColor; paint.alpha = (200f * (flashLeft / flashFor).coerceIn(0f, 1f)).toInt()
            canvas.drawRect(0f, 0f, boardW, boardH, paint)
        }
    }

    private var downX = 0f
    private var downY = 0f
    // Push order of the items, for stable sorting.
    private var count = 0
    // The button the first finger went down on.
    private var held: String? = null
    // Last screen position of each finger.
    private val lastAt = HashMap<Int, FloatArray>()

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val l = listener ?: return false
        val i = e.actionIndex
        val finger = e.getPointerId(i)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val id = buttonAt(e.getX(i), e.getY(i))
                if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                    downX = e.x; downY = e.y
                    // held tracks only the first finger down; the others are listed in fingers.
                    held = id
                }
                if (id != null) {
                    fingers[finger] = id
                    l.onDown(id)
                }
                // Every finger's position is kept, even off buttons, so a move always has a last
                // point.
                lastAt[finger] = floatArrayOf(e.getX(i), e.getY(i))
                // a stick's knob goes where the thumb lands
                if (id != null && items[id]?.stick == true) thumb(id, e.getX(i), e.getY(i))
                // A new set is built each time and never changed after, so readers of heldNow
                // always see a whole set.
                heldNow = fingers.values.toSet()
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                for (j in 0 until e.pointerCount) {
                    val fi = e.getPointerId(j)
                    val id = fingers[fi] ?: continue
                    val item = items[id] ?: continue
                    val last = lastAt[fi] ?: continue
                    if (item.stick) thumb(id, e.getX(j), e.getY(j))
                    else if (item.pad) {
                        // pad drags pile up in dp until the game takes them
                        synchronized(pads) {
                            val d = pads.getOrPut(id) { floatArrayOf(0f, 0f) }
                            // Drags are added up in dp, so a pad reads the same on any screen
                            // density.
                            d[0] += (e.getX(j) - last[0]) / density
                            d[1] += (e.getY(j) - last[1]) / density
                        }
                    }
                    last[0] = e.getX(j); last[1] = e.getY(j)
                }
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                val id = fingers.remove(finger)
                lastAt.remove(finger)
                // a released stick springs back to the centre
                if (id != null && items[id]?.stick == true) thumb(id, Float.NaN, Float.NaN)
                heldNow = fingers.values.toSet()
                if (id != null) l.onUp(id)
                if (e.actionMasked == MotionEvent.ACTION_UP) {
                    held = null
                    // A swipe counts only when the finger going up was not on a button. It is
                    // measured from the first finger's down point to this final up.
                    val swipe = if (id == null) SceneMath.swipe(e.x - downX, e.y - downY, SWIPE_DP * density) else null
                    if (swipe != null) l.onSwipe(swipe)
                }
                // A button is pressed where it's lifted: slide off and it isn't.
                if (id != null && buttonAt(e.getX(i), e.getY(i)) == id) l.onPress(id)
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancel sends onUp for every held button but never onPress, and springs every
                // stick back.
                for (id in fingers.values) {
                    l.onUp(id)
                    if (items[id]?.stick == true) thumb(id, Float.NaN, Float.NaN)
                }
                fingers.clear(); lastAt.clear(); heldNow = emptySet(); held = null
                invalidate()
            }
        }
        return true
    }

    // A stick's direction, -1..1 on each axis; zero when let go.
    fun stick(id: String): FloatArray = sticks[id] ?: ZERO
    // A pad's drag since the last read, in dp; reading clears it.
    fun padTake(id: String): FloatArray {
        // The same lock the touch handler takes, so a read and its reset cannot split a drag.
        synchronized(pads) {
            val d = pads[id] ?: return ZERO
            val out = floatArrayOf(d[0], d[1]); d[0] = 0f; d[1] = 0f
            return out
        }
    }
    // Whether a finger is on the button now.
    fun isHeld(id: String): Boolean = id in heldNow

    // Sets a stick from a screen point (NaN: let go) and moves its knob.
    private fun thumb(id: String, px: Float, py: Float) {
        val item = items[id] ?: return
        val fit = SceneMath.fit(width.toFloat(), height.toFloat(), boardW, boardH)
        val u = fit[0]
        if (u <= 0f) return
        var nx = 0f; var ny = 0f
        // The reach is half the stick's width and never less than 1 unit.
        val reach = max(1f, item.now[2] / 2f) // the stick's reach: half its width
        if (!px.isNaN()) {
            val wx = (px - fit[1]) / u; val wy = (py - fit[2]) / u
            // For example, a stick 40 units wide centred at x 100, with the thumb at 110, gives nx
            // 0.5.
            nx = (wx - item.now[0]) / reach; ny = (wy - item.now[1]) / reach
            val len = hypot(nx.toDouble(), ny.toDouble()).toFloat()
            // Outside the unit circle only the direction is kept, so each axis stays within -1..1.
            if (len > 1f) { nx /= len; ny /= len } // out of the circle: a direction
        }
        sticks[id] = floatArrayOf(nx, ny)
        // The knob is its own fixed item, one layer above the stick.
        val z = item.z + 1
        // The knob travels 60% of the reach and its size is 80% of the reach.
        val kx = item.now[0] + nx * reach * 0.6f; val ky = item.now[1] + ny * reach * 0.6f
        val r = reach * 0.8f
        // The knob is an ordinary item named "<id>_knob", pushed through apply() with ms 0, so it
        // jumps to the thumb.
        apply("""[{"id":"${id}_knob","shape":"oval","fixed":true,"z":$z,"color":"#d9ffffff","ms":0,"x":$kx,"y":$ky,"w":$r,"h":$r}]""")
    }

    // The button at a screen point, or null: among the buttons it is
    // inside, the one whose centre is nearest; pads only when nothing else
    // is hit. Uses the same camera the picture was drawn with.
    private fun buttonAt(px: Float, py: Float): String? {
        val fit = SceneMath.fit(width.toFloat(), height.toFloat(), boardW, boardH)
        val u = fit[0]
        if (u <= 0f) return null
        val wx = (px - fit[1]) / u
        val wy = (py - fit[2]) / u
        // A thumb's reach of 48 dp, turned into board units, is added round every button.
        val slop = density * THUMB_DP / u // a thumb's size of grace, in units
        val at = AnimationUtils.currentAnimationTimeMillis()
        // The camera is brought up to this instant, so the hit test uses the same offset as the
        // last drawn picture.
        camera(at)
        var best: Item? = null
        var bestDist = Float.MAX_VALUE
        for (s in sorted ?: items.values.toList()) {
            if ((!s.press && !s.stick && !s.pad) || s.hide) continue
            current(s, at)
            val cx = wx + camX(s); val cy = wy + camY(s)
            if (!SceneMath.inside(cx, cy, s.now[0], s.now[1], s.now[2], s.now[3], slop)) continue
            // This huge distance puts a pad behind any button it overlaps. With <=, a later item
            // wins a tie, and later means higher in draw order.
            val dist = if (s.pad) Float.MAX_VALUE / 2f else SceneMath.apart(cx, cy, s.now[0], s.now[1])
            if (dist <= bestDist) { bestDist = dist; best = s }
        }
        return best?.id
    }

    private companion object {
        // The eased numbers, in the order of Item.to.
        val NUMBERS = arrayOf("x", "y", "w", "h", "from", "sweep")
        // A swipe's least length and a thumb's reach, in dp.
        const val SWIPE_DP = 24f
        const val THUMB_DP = 48f
        val ZERO = floatArrayOf(0f, 0f)
    }
}
