/*
 * Runs a 3D game world: OpenGL ES 3 draws into a TextureView on a private handler thread, and a
 * Scene overlay above it carries HUD items, the held weapon, pain effects, cards and sound. Public
 * JSON calls from the caller's thread change one shared model of entities, map grid, lights, doors
 * and particles, guarded by `lock`. On each vsync, frame() steps input, AI and physics, aims the
 * camera, renders shadows, sky, geometry, sprites, particles and bloom, then swaps. Queued events
 * go to the listener on the main thread, as do overlay redraws. Drawing starts only once the
 * surface exists and open() has built the pipeline.
 */
package quavifen

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGL15
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES30
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.Choreographer
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import java.io.File
import java.util.ArrayList
import java.util.Arrays
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A GL world drawn into a TextureView, with a Scene HUD laid over it.
 *
 * A 3D scene drawn with OpenGL ES 3 into a texture view: lit and shadowed
 * meshes, a sky, particles, bloom, and a tone-mapped final pass.
 *
 * As a SurfaceTextureListener, this layout receives the availability, size change, update and
 * destruction callbacks of a TextureView's surface.
 */
@SuppressLint("ViewConstructor")
class World(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {
    /**
     * One drawable piece of map geometry for a single texture key. x and z are the chunk centre in
     * world units, used for distance culling and for the shadow-pass range. mesh is built lazily
     * on the GL thread by chunkMesh from data, and open() sets it back to null when it creates a
     * new GL context.
     */
    private class Chunk(val tex: String, val x: Float, val z: Float, val data: FloatArray) {
        var mesh: Gl3.Mesh? = null
    }

    /**
     * A light placed by the map at a tile centre. c is the five-value array from lightOf: linear
     * RGB already scaled by power, then range, then flicker.
     */
    private class Lamp(val x: Float, val y: Float, val z: Float, val c: FloatArray)

    /**
     * The position of a recent hit source. left counts down from 1.2 s in weaponStep and sets the
     * alpha of its marker in painDraw.
     */
    private class Pain(val x: Float, val z: Float) {
        var left = 1.2f
    }

    /**
     * A blood mark on the screen glass. x and y are fractions of the screen, size is a fraction of
     * effH, and color is six hex digits that painDraw prefixes with an alpha byte. left counts
     * down from 1.6 s.
     */
    private class Splat(val x: Float, val y: Float, val size: Float, val color: String) {
        var left = 1.6f
    }

    /**
     * One rig piece. parent is an index into the rig's part list, or -1 for the model root. at is
     * the joint position relative to the parent; offset and size place and scale the drawn shape
     * around that joint.
     */
    private class Part(
        val name: String, val parent: Int,
        val at: FloatArray, val size: FloatArray, val offset: FloatArray,
        val shape: String, val color: FloatArray
    )

    // a clip: its length, whether it loops, and poses keyed by frame
    // keys: per part index, flat frames of [time, x, y, z]
    private class Clip(val len: Float, val loop: Boolean, val keys: HashMap<Int, FloatArray>)

    /**
     * Everything the world knows about one thing: set() fills it from JSON, step() and the chase
     * code advance it, and draw() reads it. body is 0 none, 1 dynamic, 2 static and 3 kinematic.
     * state holds an explicit animation name, while auto is the idle/walk/run loop that step()
     * picks each frame.
     */
    internal class Ent(val id: String) {
        var kind = "sprite"
        var x = 0f; var y = 0f; var z = 0f
        var w = 1f; var h = 1f; var d = 1f
        val color = floatArrayOf(1f, 1f, 1f, 1f)
        var image = ""
        /**
         * Animation sequences by state name, each a list of frame indices into the image's frames;
         * frameOf plays them at fps. The key "fps" in the JSON sets the rate instead of a
         * sequence.
         */
        var anim: HashMap<String, IntArray>? = null
        var fps = 6f; var state = ""; var auto = "idle"
        var flip = false; var stateT = 0f
        var solid = false; var sensor = false; var ground = false
        var gravity = 1f; var vx = 0f; var vy = 0f; var vz = 0f
        var radius = 0.4f; var tall = 1.6f
        var model = ""; var rig = ""; var yaw = 0f; var pitch = 0f; var roll = 0f
        /**
         * clock runs on every step and drives looping animation, bob and rig clips. hide keeps the
         * entity out of drawing, rays and contacts. shadow allows a ground dot under sprites and
         * dynamic bodies.
         */
        var body = 0; var armor = 0f; var clock = 0f; var hide = false; var shadow = true
        /**
         * pose holds three angles per rig part for the current frame. poseFrom is a copy taken
         * when the clip changes, which the new pose is blended away from over nine drawn frames.
         */
        var pose: FloatArray? = null; var poseFrom: FloatArray? = null
        var blend = 1f; var clip = ""
        /**
         * gx, gy, gz and gLeft describe a timed slide toward a position sent with "ms". bounce is
         * the fraction of speed kept after hitting a wall or a hard floor.
         */
        var spin = 0f; var bob = 0f; var gx = 0f; var gy = 0f; var gz = 0f; var bounce = 0f
        var hp = 0f; var hpMax = 0f; var flash = 0f
        var chase: Chase? = null
        var voice: Map<String, String>? = null
        var frame = 0; var tag = ""; var report = false
        /**
         * ttl counts down in seconds, and at zero the entity is removed; a negative ttl never
         * expires. With fade set, lights dim over the last 0.25 s and sprites over the last 0.3 s.
         */
        var ttl = -1f; var fade = false; var gLeft = 0f
        /**
         * seed is set once at creation and offsets the bob and flicker phases, so identical
         * entities don't move in step. light, when set, is a lightOf array and the entity draws as
         * a point light.
         */
        var stepIn = 0f; var light: FloatArray? = null; var seed = 0f
        var glow = 0f; var spec = 0f
    }

    /**
     * One particle. life counts down from lifeSpan. gravity scales the world's gravity, and a
     * negative value makes it rise. solid marks smoke, which draw() sends in its own batch with
     * uSolid set, before the glowing ones.
     */
    private class Spark {
        var x = 0f; var y = 0f; var z = 0f
        var vx = 0f; var vy = 0f; var vz = 0f
        var life = 0f; var lifeSpan = 1f; var size = 0.1f
        var r = 1f; var g = 1f; var b = 1f
        var gravity = 0f; var solid = false
    }

    // a gun's cadence, magazine and reload state
    internal class Gun { var reloading = 0f; var range = 16f; var every = 0.16f; var burst = 3; var rest = 1.3f; var mag = 12; var ammo = 12; var reload = 2.2f; var damage = 6f; var spread = 3.5f }

  /**
   * A door tile. alongX is true when walls sit left and right of it, so the slab spans the x axis.
   * hold counts down from 2.5 s once the controlled entity leaves, open slides between 0 and 1,
   * and was remembers the last reported open state.
   */
  private class Door(val i: Int, val j: Int, val tex: String, val alongX: Boolean, val color: FloatArray) {
    var hold = 0f; var open = 0f; var was = false
  }

  /**
   * Per-entity AI state, shared by hunt (no gun) and soldier (gun set). Float.NaN in lastX, wayX,
   * coverX, peekX or flankX means there is no such point. The Z of each pair is only read while
   * its X is a number.
   */
  internal class Chase {
    var target = ""; var speed = 2f; var range = 1.5f; var sight = 18f; var every = 1f; var think = 0f
    var mode = "seek"; var keep = 0f; var side = 1f
    var run     = 0f
    var gun: Gun? = null
    var seeing = false; var shotIn = 0f; var alerted = false
    var stress = 0f
    /**
     * lastX/lastZ is where the target was last seen, or heard shooting; damage and nearby gunfire
     * also write it, so an unseeing chaser walks there. staggerT freezes a soldier's movement and
     * fire while above zero.
     */
    var lastX = Float.NaN; var lastZ = 0f; var staggerT = 0f
    var near = false; var wayX = Float.NaN; var wayZ = 0f
    /**
     * aimT counts how long the target has been seen without a break. A soldier fires only after
     * 0.3 s plus up to 0.4 s more under full stress. wayIn counts down to the next path replan,
     * and modeT is the time since the current mode began.
     */
    var aimT = 0f; var wayIn = 0f; var modeT = 0f
    var coverX = Float.NaN; var coverZ = 0f; var peekX = Float.NaN; var peekZ = 0f
    var flankX = Float.NaN; var flankZ = 0f; var retreat = 0f; var wait = 0f
    var burstLeft = 0
  }

    private val view = TextureView(context)
    private val hud = Scene(context)
    /**
     * Guards the model that the caller's thread and the GL thread share: ents, textures, meshes,
     * the map, lamps, doors, sparks and events.
     */
    private val lock = Any()
    /**
     * Posts work back to the UI thread, where HUD redraws, music switches and listener events run.
     */
    private val main = Handler(Looper.getMainLooper())

    init {
        view.surfaceTextureListener = this
        addView(view, LayoutParams(-1, -1))
        addView(hud, LayoutParams(-1, -1))
        // The post defers the call until construction has finished. `own` is declared further
        // down, so it has not been set yet while this init block runs.
        post { hud.listen(own) }    // forward HUD taps / swipes / input events
    }

    /**
     * Sets the design size the HUD is authored in. Either side below 50 falls back to the default,
     * so size(400, 30) gives 360 x 640.
     */
    fun size(w: Double, h: Double) {
        if (!(w < 50.0) && !(h < 50.0)) {
            hudW = w.toFloat(); hudH = h.toFloat()
        } else {
            hudW = 360f; hudH = 640f    // a degenerate size falls back to the default design size
        }
        relayout()
    }

    /** Fit the full hudW x hudH design into this view: the same scale for both axes (so it
     *  keeps its shape), never cropping it - the extra space goes to whichever axis is longer.
     *  It runs again on every size change via onSizeChanged. */
    private fun relayout() {
        // Example with a 360 x 640 design: a 1080 x 1920 view gives s = 3 and an effective 360 x
        // 640. A 1080 x 2400 view gives s = min(3, 3.75) = 3 and effH 800, so the extra 160 units
        // go to height.
        val w = width.toFloat(); val h = height.toFloat()
        if (w > 0 && h > 0) {
            val s = minOf(w / hudW, h / hudH)
            effW = w / s; effH = h / s
        } else { effW = hudW; effH = hudH }
        hud.size(effW.toDouble(), effH.toDouble())
        // Each stored item is placed again from its authored coordinates, so positions do not
        // compound over repeated resizes.
        if (hudItems.isNotEmpty()) {
            val scaled = JSONArray()
            for ((id, node) in hudItems) {
                val sx = JSONObject().put("id", id).put("ms", 0)
                place(node, sx)
                scaled.put(sx)
            }
            hud.apply(scaled.toString())
        }
        cardJson?.let { card(it) }   // lay an open card out again for the new size
        // Clearing wDrawn forces weaponDraw to resend, even when its new JSON matches the last one
        // it sent.
        wDrawn = ""
        weaponDraw()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { super.onSizeChanged(w, h, ow, oh); relayout() }

    /** Map one HUD node (authored within hudW x hudH) into this screen: each axis carrying a
     *  position is converted from the full design box into the fitted effW x effH box above. */
    private fun place(node: JSONObject, sx: JSONObject) {
        // Example with hudW 360 and effW 480: a panel of width 340 (at least 324) gets x 240 and w
        // 453.3. An item at x 20 stays at 20, one at x 340 moves to 460, and one at x 180 moves to
        // 240.
        fun axis(posKey: String, sizeKey: String, fullA: Float, effA: Float) {
            // Only axes present on the node are written, so a node with just y keeps the x the HUD
            // last received.
            if (!node.has(posKey)) return
            val pos = node.optDouble(posKey, 0.0).toFloat()
            // A missing size reads as 0, which always takes the edge-anchored branch below.
            val size = node.optDouble(sizeKey, 0.0).toFloat()
            if (size >= fullA * 0.9f) {
                sx.put(posKey, effA / 2f)                 // a full-span panel stays full width
                sx.put(sizeKey, size * effA / fullA)
            } else {
                sx.put(posKey, when {                     // a strip rides its own edge
                    pos < fullA * 0.34f -> pos
                    pos > fullA * 0.66f -> effA - (fullA - pos)
                    else -> pos - fullA / 2f + effA / 2f
                })
                if (node.has(sizeKey)) sx.put(sizeKey, size)   // keep a widget / icon a normal size
            }
        }
        axis("x", "w", hudW, effW)
        axis("y", "h", hudH, effH)
    }

    private var ready = false
    private var viewW = 1; private var viewH = 1
    /**
     * Written from the UI thread in onWindowVisibilityChanged and read by doFrame on the GL
     * thread.
     */
    @Volatile private var shown = true    // frames are only scheduled while this is true
    /**
     * Render-target resolution as a fraction of the view size. frame() lowers it to 0.6 after slow
     * windows and raises it toward maxScale after fast ones, unless debug bits pin it.
     */
    private var scale = 1f
    private var thread: HandlerThread? = null
    /**
     * Handler on the GL thread. open() posts frameCall to this thread's Choreographer, so frame()
     * runs here too.
     */
    private var gl: Handler? = null

    private var depth: Gl3.Program? = null
    private var lit: Gl3.Program? = null
    private var last: Gl3.Program? = null
    private var bright: Gl3.Program? = null
    private var blur: Gl3.Program? = null
    private var sky: Gl3.Program? = null
    private var spark: Gl3.Program? = null
    /**
     * Vsync time of the previous frame. 0 makes the next frame use dt = 0, which is how restarts
     * avoid one huge step.
     */
    private var lastNanos = 0L

    private var config: EGLConfig? = null
    /**
     * True when the GL extensions allow rendering to half-float colour; the scene and bloom
     * targets then keep values above 1.
     */
    private var halfFloat = false
    private var sunShadows = false
    private var shadowMap: Gl3.ShadowMap? = null
    private var sceneT: Gl3.Target? = null
    private var q1: Gl3.Target? = null
    private var q2: Gl3.Target? = null
    private var batch: Gl3.Mesh? = null
    private var sparkMesh: Gl3.Mesh? = null
    /**
     * GL id of a 2 x 2 white texture, bound wherever an untextured thing is drawn, so the tint
     * alone gives its colour.
     */
    private var white = 0
    /**
     * False until map() has run. Without a map, move() lets bodies travel freely and blast()
     * ignores walls.
     */
    private var hasMap = false
    private var cardId: String? = null
    private var cardJson: String? = null
    /**
     * True when any tile has no ceiling. The sky pass is skipped only when a map exists and every
     * tile is roofed.
     */
    private var anyOpen = false
    private var settingsShown = false
    /**
     * Scaled simulation time, used for lamp and light flicker.
     */
    private var clock = 0f
    /**
     * Number of entities created so far; it only feeds the seed of each new Ent.
     */
    private var count = 0
    private var draws = 0
    private var tris = 0
    private var fpsAcc = 0f
    private var fpsN = 0
    private var logEvery = 0
    private var msDraw = 0f
    private var msSwap = 0f
    private var msN = 0
    /**
     * The stat fields are written on the GL thread and read by stats() on any thread.
     */
    @Volatile private var statDraws = 0
    @Volatile private var statFps = 0f
    @Volatile private var statLights = 0
    @Volatile private var statTris = 0
    private var camSpin = 0f
    private var camYaw = 0f
    private var eyePitch = 0f
    private var eyeYaw = 0f
    /**
     * lookPitch is the player's look tilt in degrees, kept within ±70. lastTilt and lastTurn
     * gather this frame's look input for weapon sway and are reset after weaponStep.
     */
    private var lookPitch = 0f
    private var lastTilt = 0f
    private var lastTurn = 0f
    /**
     * Camera roll in degrees while the controlled entity is down, and zero otherwise.
     */
    private var fallRoll = 0f
    private var stillT = 0f
    /**
     * Extra camera pitch in degrees from recoil, hits and blasts; it decays at 9 per second each
     * frame.
     */
    private var kick = 0f
    private var shakeLeft = 0f
    private var slowLeft = 0f
    private var armorFlash = 0f
    private var energyFlash = 0f
    private var lowHealth = 0f
    /**
     * Seconds until the next heartbeat while health is low.
     */
    private var beatIn = 0f
    /**
     * Seconds since any chaser last saw its target. Combat music keeps playing until this reaches
     * 5.
     */
    private var quietFor = 0f
    private var fighting = false
    /**
     * Armed kills farther than and within 7 m of the player. Their sum tightens enemy aim in
     * fireAt.
     */
    private var killsFar = 0
    private var killsNear = 0

    /**
     * The decoded frames of one picture. ids holds the GL textures made from them on first use,
     * and open() clears it when it replaces the context.
     */
    private class Tex(val kind: String, val frames: List<Bitmap>) { var ids: IntArray? = null }
    /**
     * Entities created while step() iterates ents, such as soldier muzzle lights. They join ents
     * after that loop, because adding to a LinkedHashMap while iterating it throws.
     */
    private val born = ArrayList<Ent>()
    // player kill spots, used to learn where the player camps
    private val camps = ArrayList<FloatArray>()
    private val textures = HashMap<String, Tex>()
    private class Rig(val parts: List<Part>, val clips: HashMap<String, Clip>)
    private val ents = LinkedHashMap<String, Ent>()
    private val lamps = ArrayList<Lamp>()
    private val doors = ArrayList<Door>()
    private val sparks = ArrayList<Spark>()
    private var chunks = ArrayList<Chunk>()
    private val rigs = HashMap<String, Rig>()
    /**
     * Vertex data by mesh name: the built-in shapes and "m:" models. meshes holds the GL meshes
     * made from this data on demand.
     */
    private val meshData = HashMap<String, FloatArray>()
    private val meshes = HashMap<String, Gl3.Mesh>()
    /**
     * GL meshes replaced on another thread. frame() frees them at the start of the next frame,
     * where the context is current.
     */
    private val trash = ArrayList<Gl3.Mesh>()
    /**
     * A 1 x 1 placeholder until a map is loaded.
     */
    private var grid = Physics3.Grid(1, 1, 2f, 3f)
    /**
     * Collision boxes of visible solid static bodies, rebuilt at the start of step() whenever
     * boxesStale is set.
     */
    private var boxes = emptyList<Physics3.Box>()
    private var boxesStale = true
    /**
     * JSON event strings gathered during a frame. frame() sends them as one array and clears the
     * list.
     */
    private val events = ArrayList<String>()

    /**
     * Keys of the entity pairs that touched last frame, so a touch event fires only on the first
     * frame of contact.
     */
    private var touching = HashSet<String>()

    private var gravity = 18f
    /**
     * Colours here are stored linear, squared from sRGB by lin().
     */
    private val ambSky = floatArrayOf(0.22f, 0.24f, 0.30f)
    private val ambGround = floatArrayOf(0.10f, 0.09f, 0.08f)
    /**
     * The direction sunlight travels; world() normalises it.
     */
    private val sunDir = floatArrayOf(-0.4f, -0.8f, -0.45f)
    /**
     * Black by default, so there is no sun and no shadow pass until world() sets one.
     */
    private val sunCol = floatArrayOf(0f, 0f, 0f)
    private val fogCol = floatArrayOf(0.02f, 0.02f, 0.03f)
    /**
     * Fog density. It also sets the far plane and the cull distance as 5 / fog, clamped to
     * 20..400, so 0.045 gives about 111 m.
     */
    private var fog = 0.045f
    private val skyTop = floatArrayOf(0.02f, 0.03f, 0.06f)
    private val skyHorizon = floatArrayOf(0.02f, 0.02f, 0.03f)
    private var skyTex = ""
    private var torch = 0.9f
    private var bloom = 0.8f
    private var exposure = 1.3f
    private var vignette = 0.35f
    private val grade = floatArrayOf(1f, 1f, 1f)
    private val flashCol = floatArrayOf(1f, 1f, 1f)
    private var flashFor = 0.2f
    /**
     * Counts of consecutive 30-frame windows averaging over 24 ms or under 17.5 ms. slowBy is the
     * time factor applied while slowLeft runs.
     */
    private var fastFrames = 0
    private var slowFrames = 0
    private var slowBy = 1f
    @Volatile private var running = true
    /**
     * The ceiling for the adaptive render scale, set by world().
     */
    private var maxScale = 1f

    /**
     * "first", "third", "top", "orbit", or anything else for a free camera at camAt.
     */
    private var camMode = "first"
    /**
     * The entity the camera follows. control() sets it to the controlled entity when it is empty.
     */
    private var camId = ""
    private var camHeight = 1.5f
    private var camDistance = 4f
    private var fov = 70f
    private var fovNow = 70f
    private var camBob = 1f
    private var bobPhase = 0f
    private val camAt = floatArrayOf(0f, 2f, 5f)
    private val camLook = floatArrayOf(0f, 1f, 0f)
    private var camLookId = ""
    private var camPitch = 0f
    private val eye = FloatArray(3)
    private val fwd = floatArrayOf(0f, 0f, -1f)
    private var ctrlId = ""
    private var ctrlType = "fps"
    private var ctrlStick = ""
    private var ctrlLook = ""
    private var ctrlJump = ""
    private var ctrlRun = ""
    /**
     * HUD ids held for forward, back, left, right, turn left and turn right, in that order;
     * drive() reads them by index.
     */
    private val ctrlKeys = arrayOf("", "", "", "", "", "")
    private var ctrlSpeed = 4.5f
    /**
     * Degrees of turn per unit of look-pad movement.
     */
    private var ctrlTurn = 0.28f
    private var ctrlJumpHeight = 1.1f
    /**
     * hudW/hudH is the size the HUD is authored in; effW/effH is the visible area in the same
     * units after fitting.
     */
    private var hudW = 360f
    private var hudH = 640f
    private var effW = 360f
    private var effH = 640f
    /**
     * The merged state of every HUD item sent through hud(), kept so that relayout() can place
     * them again.
     */
    private val hudItems = LinkedHashMap<String, JSONObject>()
    /**
     * GL id of the placeholder figure texture, 0 until it is first needed.
     */
    private var standIn = 0
    /**
     * Bit flags read from the debug system property every 30 frames. Each test below uses its own
     * bit.
     */
    private var dbg = 0
    /**
     * The calm and combat tracks set aside when a plain track replaces them. Closing a card
     * restores them.
     */
    private var savedCalm = ""
    private var savedCombat = ""
    private var calmTrack = ""
    private var combatTrack = ""
    private var musicVol = 0.6f
    private var settingsWasRunning = false
    /**
     * Hit-marker time left and its kind: 1 for a hit, 2 for a headshot, 3 for a kill.
     */
    private var hitLeft = 0f
    private var hitKind = 0
    /**
     * Yaw offset in degrees added to the view after a hit; it decays in weaponStep.
     */
    private var hitYaw = 0f
    private var flashLeft = 0f

    private companion object {
        /**
         * Once this many entities exist, apply() ignores new ids, while updates to existing ones
         * still go through.
         */
        const val MAX_ENTS = 1500
        /**
         * event() and touch reporting stop adding once this many events are queued in a frame.
         */
        const val MAX_EVENTS = 64
        /**
         * Rows and columns beyond this are cut from a map.
         */
        const val MAX_MAP = 128
        /**
         * When full, the oldest particle is dropped to make room.
         */
        const val MAX_SPARKS = 600
        val WHITE4 = floatArrayOf(1f, 1f, 1f, 1f)
        /**
         * Built-in voice sets. Each maps a moment (alert, hurt, die, step, attack) to a sound kind
         * passed to noiseAt.
         */
        val VOICES: Map<String, Map<String, String>> = mapOf(
            "robot" to mapOf("alert" to "alert", "hurt" to "clang", "die" to "robot_die",
                "step" to "servo", "attack" to "robot_attack"),
            "creature" to mapOf("alert" to "alert", "hurt" to "hurt", "die" to "lose",
                "step" to "step", "attack" to "stomp"))
        val ZERO2 = FloatArray(2)
        val QUIET: Scene.Listener = object : Scene.Listener {
            override fun onPress(id: String) {}
            override fun onSwipe(direction: String) {}
            override fun onDown(id: String) {}
            override fun onUp(id: String) {}
            override fun onEvents(json: String) {}
        }
        private const val TAG = "WheeelWorld"

    /**
     * Appends one quad as two triangles of nine floats per vertex (position, uv, rgba), 54 floats
     * in all, at filled.element and advances it. A quad that would not fit is dropped. (rx, ry,
     * rz) and (ux, uy, uz) are the half-extent axes: (s,0,0) and (0,0,s) lay a flat square of
     * half-size s on the ground. sparkData's 36496 floats hold at most 675 quads per batch.
     */
    fun drawDot(filled: Ref.IntRef, world: World, x: Float, y: Float, z: Float, rx: Float, ry: Float, rz: Float, ux: Float, uy: Float, uz: Float, r: Float, g: Float, b: Float, a: Float) {
      if (filled.element + 54 > world.sparkData.size) return
      // Corner signs of the two triangles: (-1,-1), (1,-1), (1,1) and (-1,-1), (1,1), (-1,1). The
      // uv maps -1..1 to 0..1.
      val cx = floatArrayOf(-1f,-1f, 1f,-1f, 1f, 1f, -1f,-1f, 1f,1f, -1f,1f)
      for (i in 0..5) {
        val u = cx[i * 2]; val v = cx[i * 2 + 1]
        world.sparkData[filled.element++] = x + rx * u + ux * v
        world.sparkData[filled.element++] = y + ry * u + uy * v
        world.sparkData[filled.element++] = z + rz * u + uz * v
        world.sparkData[filled.element++] = 0.5f + u * 0.5f
        world.sparkData[filled.element++] = 0.5f + v * 0.5f
        world.sparkData[filled.element++] = r; world.sparkData[filled.element++] = g; world.sparkData[filled.element++] = b; world.sparkData[filled.element++] = a
      }
    }
    }

    /**
     * Stands between the HUD and the outside listener. Presses on settings ids are handled here,
     * and down/up on ids starting with __set_ never leave this class.
     */
    private val own = object : Scene.Listener {
        override fun onPress(id: String) {
            if (settingsPress(id)) return      // settings buttons are handled here
            listener?.onPress(id)
        }
        override fun onSwipe(direction: String) { listener?.onSwipe(direction) }
        override fun onDown(id: String) { if (!id.startsWith("__set_")) listener?.onDown(id) }
        override fun onUp(id: String) { if (!id.startsWith("__set_")) listener?.onUp(id) }
        override fun onEvents(json: String) { listener?.onEvents(json) }
    }
    /**
     * Set from the caller's thread and read on the GL thread when events are posted.
     */
    @Volatile private var listener: Scene.Listener? = null

    private var wImage = ""
    /**
     * Frame of the weapon image shown while firing; wRest is the idle frame.
     */
    private var wFire = 1
    /**
     * Weapon height as a fraction of effH; its width is 1.7 times its height.
     */
    private var wSize = 0.5f
    /**
     * The weapon's horizontal centre as a fraction of effW.
     */
    private var wAt = 0.5f
    /**
     * Frames played across a reload, picked by progress.
     */
    private var wReload = IntArray(0)
    /**
     * Muzzle flash position as fractions of the weapon image, measured from its top-left.
     */
    private var wMuzzle = floatArrayOf(0.5f, 0.2f)
    private var wSound = "shoot"
    /**
     * The last JSON sent for the weapon layer. Identical output is not resent, "none" marks a
     * missing texture, and an empty string forces a redraw.
     */
    private var wDrawn = ""
    /**
     * Seconds since the controlled entity died, or -1 while it lives. While set, shots are
     * refused, the view sinks and rolls, and the weapon lowers.
     */
    private var downT = -1f
    private var wPrev = ""
    private var wDamage = 1.0
    private var wSpread = 1.0
    private var wKickDeg = 2.5
    private var wRange = 60.0
    private var wPellets = 1
    private var wBlast = 0.0
    private var wPierce = false
    private var wHasDamage = false
    /**
     * Muzzle flash time left, set to 0.09 s by each shot.
     */
    private var wFireLeft = 0f
    /**
     * Grows by 0.45 per shot up to 2.5 and cools at 1.8 per second; it adds directly to the spread
     * multiplier.
     */
    private var wHeat = 0f
    /**
     * Position and velocity of the recoil spring for the weapon image.
     */
    private var wKick = 0f
    private var wKickV = 0f
    /**
     * True while a weaponDraw/painDraw is queued on the main thread, so frames don't pile up
     * posts; painDraw clears it.
     */
    private var wPosted = false
    private var wRest = 0
    private var wPrevRest = 0
    private var wReloadAll = 0f
    private var wReloadLeft = 0f
    private var wSwapLeft = 0f
    private var wSwayX = 0f
    private var wSwayY = 0f
    private var wT = 0f
    private var wTwist = 0f
    /**
     * Closeness of a wall straight ahead, from 0 to 1 and eased; it lowers the weapon.
     */
    private var wWall = 0f
    private val pains = ArrayList<Pain>()
    private val splats = ArrayList<Splat>()
    private var painDrawn = ""
    /**
     * Length of a weapon swap in seconds. The first half lowers the old weapon and the second half
     * raises the new one.
     */
    private val SWAP_S = 0.24f
    /**
     * Filled by the slide call in move() and read right after it.
     */
    private val hitFlag = BooleanArray(1)
    /**
     * How many teammates already in striking range make a chaser hold beside the line instead of
     * joining it.
     */
    private val MAX_STRIKERS = 2

    /**
     * EGL handles, only used on the GL thread.
     */
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var surface: EGLSurface = EGL14.EGL_NO_SURFACE

    // re-posts itself each vsync while there is a surface and the view is shown
    private val frameCall = object : Choreographer.FrameCallback {
        // Re-posts itself before drawing, so one frame that throws does not end the loop. When the
        // surface is gone or the view is hidden it stops re-posting and clears lastNanos, so the
        // next start begins with dt 0.
        override fun doFrame(t: Long) {
            if (surface != EGL14.EGL_NO_SURFACE && shown) {
                Choreographer.getInstance().postFrameCallback(this)
                try {
                    frame(t)
                } catch (e: Throwable) {
                    Gl3.fail("frame: $e")
                    Log.e(TAG, "frame", e)
                }
                return
            }
            lastNanos = 0L
        }
    }

    private val viewM = FloatArray(16)
    private val proj = FloatArray(16)
    private val viewProj = FloatArray(16)
    private val model = FloatArray(16)
    private val tmp = FloatArray(16)
    private val tmp2 = FloatArray(16)
    private val sunView = FloatArray(16)
    private val sunProj = FloatArray(16)
    private val sunVP = FloatArray(16)
    private val lookM = FloatArray(16)
    /**
     * An identity matrix, used as the model matrix for world-space geometry and as the shadow
     * matrix when shadows are off.
     */
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    /**
     * Eight lights of x, y, z and range; lightCol holds their r, g, b.
     */
    private val lightPos = FloatArray(32)
    private val lightCol = FloatArray(24)
    /**
     * Sprite vertex batches keyed by texture id * 16 + glow level (0..15); key -4 is the
     * health-bar batch.
     */
    private val buckets = HashMap<Long, MapMesh.Bucket>()
    private val bars = ArrayList<Ent>()
    private var sparkData = FloatArray(36496)
    private val scratch = FloatArray(4)

    /** Show/hide overlay rectangles, circles and texts: a JSON array of items
     *  with an id. An item with "remove" is dropped; otherwise its keys are
     *  merged into the stored item of that id before it is sent on. */
    fun hud(json: String) {
        // Malformed JSON drops the whole batch.
        val arr = try { JSONArray(json) } catch (e: Exception) { return }
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val t = arr.optJSONObject(i) ?: continue
            val id = t.optString("id")
            if (id.isEmpty()) continue
            // The removal is forwarded as sent, so the HUD drops the item too.
            if (t.optBoolean("remove")) { hudItems.remove(id); out.put(t); continue }
            // Keys merge into the stored item, so later partial updates keep earlier fields for
            // relayout.
            val s = hudItems.getOrPut(id) { JSONObject() }
            for (k in t.keys()) s.put(k, t.get(k))
            // a pad narrower or lower than 20 px is stretched over the whole HUD
            if (s.optBoolean("pad") && (s.optDouble("w", 0.0) < 20 || s.optDouble("h", 0.0) < 20)) {
                // For a 360 x 640 design, the pad becomes 360 x 640 centred at (180, 320). The
                // outgoing copy gets x 0 only so that place() runs for it below.
                s.put("x", hudW / 2.0); s.put("y", hudH / 2.0)
                s.put("w", hudW.toDouble()); s.put("h", hudH.toDouble()); t.put("x", 0)
            }
            // A copy, so place() can write screen coordinates into it without touching the stored,
            // authored ones.
            val send = JSONObject(t.toString())
            if (t.has("x") || t.has("y") || t.has("w") || t.has("h")) place(s, send)
            out.put(send)
        }
        hud.apply(out.toString())
    }

    /** Sets the event listener; the HUD scene reports to `own`. */
    fun listen(l: Scene.Listener) { listener = l; hud.listen(own) }

    /** All of the game audio on/off. */
    fun sound(on: Boolean) { hud.sound(on) }

    /** A game sound effect by kind. */
    fun beep(kind: String) = hud.beep(kind)

    fun volume(json: String) { hud.volume(json) }

    /** Plain `track` music, or calm/combat tracks when "calm" or "combat" is given. */
    fun music(json: String) {
        val j = obj(json)
        // A plain track call. Calm and combat tracks in use are saved for card() to restore, and
        // an empty track forgets any saved ones. Emptying the tracks also stops step() from
        // switching music.
        if (!j.has("calm") && !j.has("combat")) {
            synchronized(lock) {
                if (j.optString("track").isEmpty()) {
                    savedCalm = ""; savedCombat = ""
                } else if (calmTrack.isNotEmpty()) {
                    savedCalm = calmTrack; savedCombat = combatTrack
                }
                calmTrack = ""; combatTrack = ""
            }
            hud.music(json)
            return
        }
        synchronized(lock) {
            // Missing keys keep the current tracks.
            calmTrack = j.optString("calm", calmTrack)
            // a combat track the scene does not know is dropped
            combatTrack = j.optString("combat", combatTrack).takeIf { hud.hasTrack(it) } ?: ""
            musicVol = j.optDouble("volume", 0.6).toFloat()
            // Playback starts calm; step() switches to combat when a chaser sees its target.
            fighting = false; quietFor = 0f
            savedCalm = ""; savedCombat = ""
        }
        hud.music(JSONObject().put("track", calmTrack).put("volume", musicVol.toDouble()).toString())
    }

    /** A positional sound effect: {id?, kind, x?, z?, loud?} — an entity id
     *  supplies the position. */
    fun noise(json: String) {
        val j = obj(json)
        synchronized(lock) {
            // A live entity's id wins over x and z. With neither, the sound plays at the eye, at
            // full gain and centred.
            val live = ents[j.optString("id")]
            val kind = j.optString("kind")
            noiseAt(kind,
                    (live?.x ?: j.optDouble("x", eye[0].toDouble()).toFloat()),
                    (live?.z ?: j.optDouble("z", eye[2].toDouble()).toFloat()),
                    j.optDouble("loud", 1.0).toFloat())
        }
    }

    /** Plays an effect quieter with distance and panned by the eye's yaw;
     *  too faint a sound is skipped. */
    private fun noiseAt(kind: String, x: Float, z: Float, loud: Float = 1f) {
        if (kind.isEmpty()) return
        // At 10 m the gain is 1 / (1 + 100 * 0.012) = 0.45. Beyond about 52 m a sound of loudness
        // 1 falls below 0.03 and is skipped.
        val dx = x - eye[0]; val dz = z - eye[2]
        val dist = sqrt(dx * dx + dz * dz)
        val gain = loud / (1f + dist * dist * 0.012f)
        if (gain < 0.03f) return
        val yaw = Math.toRadians(eyeYaw.toDouble())
        // Pan is the offset projected onto the eye's right axis, normalised and scaled to at most
        // ±0.85, with positive to the right. Within half a metre it stays centred.
        val pan = if (dist < 0.5f) 0f
        else (dx * cos(yaw).toFloat() + dz * sin(yaw).toFloat()) / dist * 0.85f
        hud.effect(kind, gain, pan)
    }

    /** The sound settings overlay: empty or "hide" hides it, anything else shows it. */
    fun settings(json: String) {
        // settingsWasRunning is captured only on the first show, so showing the panel twice
        // doesn't save the paused state.
        if (json.isEmpty() || json == "hide") { settingsShown = false; drawSettings(); return }
        if (!settingsShown) settingsWasRunning = running
        settingsShown = true; drawSettings()
    }

    private fun drawSettings() {
        // Hiding removes every settings id and restores running to what it was before the panel
        // opened.
        if (!settingsShown) {
            val hide = JSONArray()
            for (id in arrayOf("set_dim", "set_panel", "set_title", "set_mlabel",
                "set_elabel", "__set_mdown", "__set_mup", "__set_edown", "__set_eup",
                "__set_mon", "__set_eon", "set_mdown_t", "set_mup_t", "set_edown_t",
                "set_eup_t", "set_mon_t", "set_eon_t", "__set_close", "set_close_t",
                "set_mbar", "set_ebar", "set_mfill", "set_efill"))
                hide.put(JSONObject().put("id", id).put("remove", true))
            hud.apply(hide.toString())
            running = settingsWasRunning; return   // back to what it was
        }
        running = false   // the scene freezes behind the panel
        // Volumes are read fresh, so the bars and ON/OFF labels match the audio state.
        val s = obj(hud.volumes())
        val w = effW.toDouble(); val h = effH.toDouble()
        // The layout uses u, the shorter side, so the panel keeps its proportions in portrait and
        // landscape.
        val u = min(w, h); val cx = w / 2; val cy = h / 2
        val items = JSONArray()
        // Appends one overlay item; extra adds shape-specific keys such as text, size, round or
        // press.
        fun ov(id: String, shape: String, x: Double, y: Double, ww: Double, hh: Double,
               col: String, z: Int, extra: JSONObject.() -> Unit = {}) {
            val o = JSONObject().put("id", id).put("shape", shape)
                .put("x", x).put("y", y).put("w", ww).put("h", hh)
                .put("color", col).put("z", z).put("ms", 0)
            extra(o); items.put(o)
        }
        ov("set_dim", "rect", cx, cy, w, h, "#c0000000", 950)
        ov("set_panel", "rect", cx, cy, u * 1.1, u * 0.86, "#f0101620", 951) {
            put("round", u * 0.04) }
        ov("set_title", "text", cx, cy - u * 0.34, u, u * 0.08, "#ffffd060", 952) {
            put("text", "SOUND").put("size", u * 0.07) }
        val rows = listOf("m" to "music", "e" to "effects")
        for ((i, r) in rows.withIndex()) {
            // Rows sit 0.22u apart, the first 0.14u above the centre.
            val y = cy - u * 0.14 + i * u * 0.22
            val vol = s.optDouble(r.second, 1.0); val on = s.optBoolean(r.second + "On", true)
            ov("set_${r.first}label", "text", cx - u * 0.36, y, u * 0.3, u * 0.06, "#ffffffff", 952) {
                put("text", if (r.first == "m") "MUSIC" else "EFFECTS").put("size", u * 0.05) }
            ov("__set_${r.first}down", "rect", cx - u * 0.13, y, u * 0.11, u * 0.11, "#ff2a3340", 953) {
                put("round", u * 0.02).put("press", true) }
            ov("set_${r.first}down_t", "text", cx - u * 0.13, y, u * 0.1, u * 0.08, "#ffffffff", 954) {
                put("text", "−").put("size", u * 0.08) }
            ov("set_${r.first}bar", "rect", cx + u * 0.06, y, u * 0.22, u * 0.035, "#ff2a3340", 953)
            // The fill is left-aligned in the 0.22u bar: its centre moves left by half the missing
            // width. At volume 0.5 the width is 0.11u and the centre sits 0.055u left of the bar's
            // centre. A zero volume gets width 0.001.
            ov("set_${r.first}fill", "rect", cx + u * 0.06 - (1 - vol) * (u * 0.11), y,
               u * 0.22 * vol + 0.001, u * 0.035, if (on) "#ffd9480f" else "#ff5a5a5a", 954)
            ov("__set_${r.first}up", "rect", cx + u * 0.25, y, u * 0.11, u * 0.11, "#ff2a3340", 953) {
                put("round", u * 0.02).put("press", true) }
            ov("set_${r.first}up_t", "text", cx + u * 0.25, y, u * 0.1, u * 0.08, "#ffffffff", 954) {
                put("text", "+").put("size", u * 0.08) }
            ov("__set_${r.first}on", "rect", cx + u * 0.42, y, u * 0.17, u * 0.11,
               if (on) "#ff2f7d4a" else "#ff5a2a2a", 953) {
                put("round", u * 0.02).put("press", true) }
            ov("set_${r.first}on_t", "text", cx + u * 0.42, y, u * 0.16, u * 0.06, "#ffffffff", 954) {
                put("text", if (on) "ON" else "OFF").put("size", u * 0.045) }
        }
        ov("__set_close", "rect", cx, cy + u * 0.29, u * 0.4, u * 0.12, "#ffd9480f", 953) {
            put("round", u * 0.03).put("press", true) }
        ov("set_close_t", "text", cx, cy + u * 0.29, u * 0.4, u * 0.06, "#ffffffff", 954) {
            put("text", "BACK TO THE GAME").put("size", u * 0.042) }
        hud.apply(items.toString())
    }

    /** A settings-panel tap: −/+ step the volume, ON toggles, close hides the
     *  panel; the listener gets the new volumes. False for ids outside the panel. */
    private fun settingsPress(id: String): Boolean {
        // Ids with this prefix are consumed here even when nothing below matches, so they never
        // reach the outer listener.
        if (!id.startsWith("__set_")) return false
        val s = obj(hud.volumes())
        when (id) {
            "__set_close" -> { settingsShown = false; drawSettings(); return true }
            "__set_mdown" -> hud.volume(settingsPressStep(s, "music", -0.1))
            "__set_mup" -> hud.volume(settingsPressStep(s, "music", 0.1))
            "__set_edown" -> hud.volume(settingsPressStep(s, "effects", -0.1))
            "__set_eup" -> hud.volume(settingsPressStep(s, "effects", 0.1))
            "__set_mon" -> hud.volume(JSONObject().put("musicOn", !s.optBoolean("musicOn", true)).toString())
            "__set_eon" -> hud.volume(JSONObject().put("effectsOn", !s.optBoolean("effectsOn", true)).toString())
        }
        // Every handled id except close redraws the panel to show the new values, with a tap
        // sound.
        hud.beep("tap"); drawSettings()
        // report the new volumes to the listener on the main thread
        val full = obj(hud.volumes()).put("t", "settings")
        // Posted to the main thread; an exception from the listener is swallowed.
        listener?.let { l -> main.post { try { l.onEvents("[$full]") } catch (e: Throwable) {} } }
        return true
    }

    /**
     * Only the changed key is sent, clamped to 0..1: music at 0.95 plus 0.1 becomes 1.0.
     */
    private fun settingsPressStep(s: JSONObject, key: String, d: Double) =
        JSONObject().put(key, (s.optDouble(key, 1.0) + d).coerceIn(0.0, 1.0)).toString()

    fun track(name: String, data: String) { hud.track(name, data) }

    fun run(on: Boolean) { running = on }

    fun shake(ms: Double) {
        // 1500 ms or more caps at 1.5 s, and it replaces any shake already running.
        synchronized(lock) { shakeLeft = (ms / 1000.0).toFloat().coerceIn(0f, 1.5f) }
    }

    fun slow(by: Double, ms: Double) {
        synchronized(lock) {
            // by below 0.1 becomes 0.1. step() multiplies dt by it until slowLeft runs out.
            slowBy = by.toFloat().coerceIn(0.1f, 1f)
            slowLeft = (ms / 1000.0).toFloat().coerceIn(0f, 5f)
        }
    }

    fun flash(color: String, ms: Double) {
        synchronized(lock) {
            rgb(color, flashCol)
            // The flash lasts between 0.05 and 2 s, and draw() fades it linearly from 55%
            // strength.
            flashFor = (ms / 1000.0).toFloat().coerceIn(0.05f, 2f)
            flashLeft = flashFor
        }
    }

    fun picture(name: String, data: String, frames: Double, kind: String) {
        // The frame count is clamped to 1..16.
        val frameCount = frames.toInt().coerceIn(1, 16)
        val list = runCatching {
            when {
                // Other kinds are also registered with the HUD, and the frames kept here come from
                // SceneArt.cut.
                kind != "textures" && kind != "sky" -> hud.picture(name, data, frames).run { SceneArt.cut(data, frameCount) }
                else -> run {
                    // data may be a data URL; the Base64 payload follows the first comma
                    val comma = data.indexOf(',')
                    val bytes = Base64.decode(if (comma >= 0) data.substring(comma + 1) else data, 0)
                    val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        ?: return@run emptyList<Bitmap>()
                    if (kind == "sky") {
                        listOf(image)
                    } else {
                        // A 2048 x 512 sheet with 4 frames gives w 512, edge 512 and pad 30, so
                        // each frame is a 452 x 452 crop at x i*512+30, y 30, scaled to 512 x 512.
                        List(frameCount) { i ->
                            val w = image.width / frameCount
                            val h = image.height; val edge = minOf(w, h)
                            val pad = (edge * 0.06f).toInt()
                            val frame = Bitmap.createBitmap(
                                image, i * w + (w - edge) / 2 + pad, (h - edge) / 2 + pad,
                                edge - pad * 2, edge - pad * 2
                            )
                            Bitmap.createScaledBitmap(frame, 512, 512, true)
                        }
                    }
                }
            }
        }.getOrDefault(emptyList())
        Log.i(TAG, "picture '$name' $kind: ${list.size} of $frameCount pictures" +
            (list.firstOrNull()?.let { " ${it.width}x${it.height}" } ?: ""))
        // Bit 0x100 of the debug system property writes the raw sheet and each cut frame to app
        // storage.
        val dump = runCatching {
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, "debug.wheeel.world") as String
        }.getOrElse { "" }.toIntOrNull() ?: 0
        if ((dump and 0x100) != 0) runCatching {
            val dir = File(context.getExternalFilesDir(null), "art")
            dir.mkdirs()
            val comma = data.indexOf(',')
            File(dir, "$name-sheet.img").writeBytes(Base64.decode(if (comma >= 0) data.substring(comma + 1) else data, 0))
            list.forEachIndexed { i, frame ->
                File(dir, "$name-$i.png").outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }.onFailure { Log.w(TAG, "art dump failed: $it") }
        // The new Tex has no GL ids yet, so texOf uploads its frames the next time it is used.
        if (list.isNotEmpty()) synchronized(lock) { textures[name] = Tex(kind, list) }
    }

    fun picture(name: String, data: String, frames: Double) = picture(name, data, frames, "sprites")

    fun world(json: String) {
        val w = obj(json)
        synchronized(lock) {
            if (w.has("sky")) {
                val s = w.optString("sky")
                // A colour sky clears any sky texture and, without an explicit horizon, paints the
                // horizon the same colour. Any other string names a sky texture.
                if (s.startsWith("#")) { rgb(s, skyTop); skyTex = ""; if (!w.has("horizon")) skyTop.copyInto(skyHorizon) }
                else skyTex = s
            }
            if (w.has("horizon")) rgb(w.optString("horizon"), skyHorizon)
            // The ground ambient follows at 45% of the sky ambient.
            if (w.has("ambient")) { rgb(w.optString("ambient"), ambSky); for (i in 0..2) ambGround[i] = ambSky[i] * 0.45f }
            w.optJSONObject("sun")?.let { s ->
                s.optJSONArray("dir")?.let {
                    val axes = floatArrayOf(it.optDouble(0, -0.4).toFloat(), it.optDouble(1, -0.8).toFloat(), it.optDouble(2, -0.4).toFloat())
                    // The length is floored at 0.001, so a zero vector does not divide by zero.
                    val len = Math.sqrt((axes[0] * axes[0] + axes[1] * axes[1] + axes[2] * axes[2]).toDouble()).toFloat().coerceAtLeast(0.001f)
                    for (i in 0..2) sunDir[i] = axes[i] / len
                }
                // Power scales the linear colour, so power 2 doubles sunCol. Setting shadows turns
                // on the sun shadow pass.
                val intensity = s.optDouble("power", 1.0).toFloat().coerceIn(0f, 6f); rgb(s.optString("color", "#fff4e0"), sunCol)
                for (i in 0..2) sunCol[i] *= intensity
                sunShadows = s.optBoolean("shadows", sunShadows)
            }
            w.optJSONObject("fog")?.let { f ->
                if (f.has("color")) rgb(f.optString("color"), fogCol)
                // far distance -> density
                if (f.has("far")) fog = (3.2 / f.optDouble("far", 60.0).coerceIn(4.0, 400.0)).toFloat()
                // When both are given, density wins because it is applied second. far 60 alone
                // gives 3.2 / 60 = 0.053.
                if (f.has("density")) fog = f.optDouble("density", 0.04).toFloat().coerceIn(0f, 1f)
                if (!w.has("horizon") && skyTex.isEmpty()) fogCol.copyInto(skyHorizon)  // horizon blends into the fog
            }
            if (w.has("gravity")) gravity = w.optDouble("gravity", 18.0).toFloat().coerceIn(0f, 80f)
            if (w.has("bloom")) bloom = w.optDouble("bloom", 0.8).toFloat().coerceIn(0f, 2f)
            if (w.has("exposure")) exposure = w.optDouble("exposure", 1.15).toFloat().coerceIn(0.2f, 4f)
            if (w.has("vignette")) vignette = w.optDouble("vignette", 0.35).toFloat().coerceIn(0f, 1f)
            // The grade colour's channels become plain 0..1 multipliers for the final pass; they
            // are not linearised.
            if (w.has("grade")) SceneMath.color(w.optString("grade"), 0xFFFFFFFF.toInt()).let {
                grade[0] = android.graphics.Color.red(it) / 255f
                grade[1] = android.graphics.Color.green(it) / 255f
                grade[2] = android.graphics.Color.blue(it) / 255f
            }
            if (w.has("torch")) torch = w.optDouble("torch", 0.5).toFloat().coerceIn(0f, 3f)
            // Caps the adaptive render scale, so lower values keep the scene below full
            // resolution.
            if (w.has("scale")) maxScale = w.optDouble("scale", 1.0).toFloat().coerceIn(0.4f, 1f)
        }
    }

    @Throws(JSONException::class)
    fun map(json: String): String {
        val j = obj(json)
        // Without rows, nothing changes and "{}" is returned.
        val rows = j.optJSONArray("rows") ?: return "{}"
        val h = min(rows.length(), MAX_MAP); if (h == 0) return "{}"
        // Width is the longest row; shorter rows are padded with walls below.
        var w = 0; for (i in 0 until h) w = max(w, rows.optString(i).length)
        w = min(w, MAX_MAP)
        val cell = j.optDouble("cell", 2.0).toFloat().coerceIn(0.5f, 10f)
        // The map root sets the default wall/floor/ceiling/height; the legend
        // overrides individual tiles.
        val wallHeight = j.optDouble("height", 3.0).toFloat().coerceIn(1f, 30f)
        // The map root's floor, ceiling and wall keys are the defaults for tiles whose legend
        // entry does not give its own.
        val defFloor = texKey(j.opt("floor"), "#5a5a5a")
        // The boolean "ceil": false leaves every tile open to the sky by default.
        val defCeil = if (j.opt("ceil") != false) texKey(j.opt("ceil"), "#3a3a3a") else ""
        val defWall = texKey(j.opt("wall"), "#8a8a8a")
        val legend = j.optJSONObject("legend") ?: JSONObject()
        val lamps = ArrayList<Lamp>()
        val doors = ArrayList<Door>()
        // seen counts spawns per tag, so ids run tag1, tag2 and so on.
        val spawns = JSONArray(); val ids = JSONArray(); val seen = HashMap<String, Int>()
        val g = Physics3.Grid(w, h, cell, wallHeight)
        val wallT = Array(w * h) { "" }
        val floorT = Array(w * h) { "" }
        val ceilT = Array(w * h) { "" }
        val tallH = FloatArray(w * h) { wallHeight }
        // The default start is the centre of tile (1, 1).
        var startX = 1.5f * cell
        var startZ = 1.5f * cell
        for (z in 0 until h) {
            val row = rows.optString(z)
            for (x in 0 until w) {
                // Past the end of a short row counts as '#', a default wall.
                val ch = if (x < row.length) row[x] else '#'
                val k = g.at(x, z)
                val def = legend.optJSONObject(ch.toString())
                val cx = (x + 0.5f) * cell
                val cz = (z + 0.5f) * cell
                floorT[k] = if (def != null && def.has("floor")) texKey(def.opt("floor"), "#5a5a5a") else defFloor
                // Per tile, ceil false opens that tile, any other value gives its texture, and
                // absence uses the map default.
                ceilT[k] = if (def != null && def.has("ceil")) (if (def.opt("ceil") != false) texKey(def.opt("ceil"), "#3a3a3a") else "") else defCeil
                // Open tiles let the sky draw and let bodies rise past the wall height.
                if (ceilT[k].isEmpty()) g.open[k] = true
                // A legend entry makes a wall only when it has a "wall" key. A character with no
                // legend entry is a wall only if it is '#', so '.' is floor.
                val isWall = if (def != null) def.has("wall") else ch == '#'
                if (isWall) {
                    g.wall[k] = true
                    wallT[k] = if (def != null) texKey(def.opt("wall"), "#8a8a8a") else defWall
                    if (def != null && def.has("h")) tallH[k] = def.optDouble("h", wallHeight.toDouble()).toFloat().coerceIn(0.2f, 30f)
                } else if (def != null) {
                    if (def.has("door")) {
                        g.door[k] = 0f   // closed
                        // Orientation is settled once the whole grid is known.
                        doors.add(Door(x, z, texKey(def.opt("door"), "#7a5a30"), false,
                            floatArrayOf(1f, 1f, 1f)))
                    }
                    def.optJSONObject("light")?.let {
                        // A lamp's default height is 82% of the wall height.
                        lamps.add(Lamp(cx, it.optDouble("y", wallHeight * 0.82).toFloat(), cz, lightOf(it)))
                    }
                    // A later start tile, in row order, overrides an earlier one.
                    if (def.optBoolean("start")) { startX = cx; startZ = cz }
                    // Map-authored spawns: the tile is the marker; each copy gets
                    // its own id, numbered per tag, placed on this tile.
                    def.optJSONObject("spawn")?.let { sp ->
                        val base = JSONObject(sp.toString())
                        // The id prefix is the spawn's id, else its tag, else "thing". Two spawns
                        // with id "guard" become guard1 and guard2.
                        val tag = base.optString("id").ifEmpty { base.optString("tag").ifEmpty { "thing" } }
                        val n = (seen[tag] ?: 0) + 1
                        seen[tag] = n
                        val id = tag + n
                        base.put("id", id); base.put("x", cx); base.put("z", cz)
                        spawns.put(base); ids.put(id)
                    }
                }
            }
        }
        val meshes = MapMesh.build(g, wallT, floorT, ceilT, tallH)
        val chunks = ArrayList<Chunk>()
        for (e in meshes) {
            val key = e.key; val data = e.value
            // Keys split at the last '#', since colour keys themselves start with '#'.
            // "#8a8a8a#2,0" gives tex "#8a8a8a" and chunk (2, 0).
            val hash = key.lastIndexOf('#'); val tex = key.substring(0, hash)
            val xz = key.substring(hash + 1).split(',')
            val cs = MapMesh.CHUNK
            // Chunk centre in world units is the chunk index plus a half, times tiles per chunk,
            // times the cell size.
            chunks.add(Chunk(tex, (xz[0].toInt() + 0.5f) * cs * cell, (xz[1].toInt() + 0.5f) * cs * cell, data))
        }
        // Swap in the new geometry: old meshes go to the trash list instead of
        // being freed here.
        synchronized(lock) {
            // The old chunks' meshes wait in trash for the GL thread; the new chunks start without
            // meshes.
            for (c in this.chunks) c.mesh?.let { trash.add(it) }
            this.chunks = chunks; this.grid = g; hasMap = true
            anyOpen = g.open.any { it }
            this.lamps.clear(); this.lamps.addAll(lamps)
            this.doors.clear()
            for (d in doors)
                // A door with walls on its left and right gets alongX; otherwise its slab runs
                // along z.
                this.doors.add(Door(d.i, d.j, d.tex, g.isWall(d.i - 1, d.j) && g.isWall(d.i + 1, d.j), d.color))
        }
        // Spawns go through apply() after the swap, so they exist in the new map. apply() takes
        // the lock itself.
        if (spawns.length() > 0) apply(spawns.toString())
        // Spawn yaw faces the deepest straight run from the start tile.
        val sx = g.cellOf(startX); val sz = g.cellOf(startZ)
        var bestYaw = 0f; var bestRun = -1
        // Directions are tried north (-z), east, south and west, giving yaw 0, 90, 180 and 270.
        // Ties keep the earlier direction, and runs are capped at 128 tiles.
        for ((d, dd) in arrayOf(intArrayOf(0, -1), intArrayOf(1, 0), intArrayOf(0, 1), intArrayOf(-1, 0)).withIndex()) {
            var n = 0
            while (n < 128 && !g.isWall(sx + dd[0] * (n + 1), sz + dd[1] * (n + 1))) n++
            if (n > bestRun) { bestRun = n; bestYaw = d * 90f }
        }
        return JSONObject().put("start", JSONObject().put("x", startX).put("z", startZ).put("yaw", bestYaw))
            .put("ids", ids).put("w", w).put("h", h).toString()
    }

    fun apply(json: String) {
        // Parse the whole batch before touching anything.
        val arr = try { JSONArray(json) } catch (e: Exception) { return }
        synchronized(lock) {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id"); if (id.isEmpty()) continue
            if (o.optBoolean("remove")) {
                // Removing an unknown id does nothing.
                val dead = ents.remove(id) ?: continue
                // A removed static body marks the collision boxes stale.
                if (dead.body == 2) boxesStale = true
                continue
            }
            var e = ents[id]
            if (e == null) {
                // At the cap, new ids are skipped while existing ones still update.
                if (ents.size >= MAX_ENTS) continue
                // Seeds step by 0.618 per entity and stay spread across 0..10.
                e = Ent(id); e.seed = (count++ * 0.618f % 1f) * 10f
                ents[id] = e
            }
            set(e, o)
        }
        }
    }

    /**
     * Returns def when the key is absent or not a number, so callers pass the current value to
     * keep it.
     */
    private fun setF(o: JSONObject, k: String, def: Float) = if (o.has(k)) o.optDouble(k, def.toDouble()).toFloat() else def

    /**
     * Applies one JSON update to an entity. Only keys that are present change anything, though
     * radius and tall also follow w and h when those come alone.
     */
    private fun set(e: Ent, o: JSONObject) {
        if (o.has("kind")) e.kind = o.optString("kind")
        val nx = setF(o, "x", e.x)
        val ny = setF(o, "y", e.y)
        val nz = setF(o, "z", e.z)
        // ms is the slide time in milliseconds. ms 250 sets gLeft 0.25, and step() covers dt/gLeft
        // of the remaining gap each frame, arriving exactly once gLeft drops below dt.
        val lag = o.optDouble("ms", 0.0).toFloat()
        if (lag > 0 && e.body != 1 && (o.has("x") || o.has("y") || o.has("z"))) {
            // A position change with a budget: slide there. Dynamic bodies snap —
            // their x/y/z are where the world put them, not where to push them.
            e.gx = nx; e.gy = ny; e.gz = nz; e.gLeft = lag / 1000
        } else {
            e.x = nx; e.y = ny; e.z = nz
            // A direct position cancels any slide in progress.
            if (o.has("x") || o.has("y") || o.has("z")) e.gLeft = 0f
        }
        e.yaw = setF(o, "yaw", e.yaw)
        e.pitch = setF(o, "pitch", e.pitch)
        e.roll = setF(o, "roll", e.roll)
        e.w = setF(o, "w", e.w)
        e.h = setF(o, "h", e.h)
        e.d = setF(o, "d", e.d)
        if (o.has("size")) {
            val s = setF(o, "size", 1f)
            e.w = s; e.h = s; e.d = s
        }
        if (o.has("color")) {
            val hex = o.optString("color")
            // Alpha comes from the ARGB colour; rgb() fills only r, g and b.
            val c = SceneMath.color(hex, -1)
            rgb(hex, e.color)
            e.color[3] = android.graphics.Color.alpha(c) / 255f
        }
        if (o.has("image")) e.image = o.optString("image")
        if (o.has("frame")) e.frame = o.optInt("frame")
        if (o.has("flip")) e.flip = o.optBoolean("flip")
        o.optJSONObject("anim")?.let { a ->
            val seqs = HashMap<String, IntArray>()
            val it = a.keys()
            while (it.hasNext()) {
                val k = it.next()
                if (k == "fps") {
                    e.fps = a.optDouble(k, 6.0).toFloat().coerceIn(0.5f, 30f); continue
                }
                val arr = a.optJSONArray(k)
                // A single number stands for a one-frame sequence.
                seqs[k] = if (arr != null) IntArray(arr.length()) { arr.optInt(it) } else intArrayOf(a.optInt(k))
            }
            e.anim = seqs
        }
        if (o.has("state")) {
            val s = o.optString("state")
            // Re-sending the same state keeps its timer, so a one-shot animation is not restarted;
            // "hurt" still flashes and groans each time.
            if (s != e.state) {
                e.state = s; e.stateT = 0f
            }
            if (s == "hurt") { // the creature's way of flinching — a flash and a groan
                e.flash = 0.14f
                e.voice?.get("hurt")?.let { noiseAt(it, e.x, e.z) }
            }
            if (s == "die" || s == "dead") {
                e.voice?.get("die")?.let { noiseAt(it, e.x, e.z) }
            }
            // The controlled creature's down timer starts when it dies.
            if (e.id == ctrlId) downT = if (s == "die" || s == "dead") 0f else -1f
            // It stops being ground to press against.
            if ((s == "die" || s == "dead") && e.body == 2) boxesStale = true
            if (s == "die" || s == "dead") { // a body is only a body: it keeps its place
                e.chase = null; e.body = 0; e.solid = false; e.sensor = false
                e.vx = 0f; e.vz = 0f; e.shadow = false; e.light = null
            }
        }
        e.glow = setF(o, "glow", e.glow).coerceIn(0f, 4f)
        if (o.has("light")) e.light = o.optJSONObject("light")?.let { lightOf(it) }
        if (o.has("body")) {
            val was = e.body
            // Any other or missing body name becomes 0, no body.
            e.body = when (o.optString("body")) { "static" -> 2; "dynamic" -> 1; "kinematic" -> 3; else -> 0 }
            // Turning a static body on or off, or moving or resizing one, marks the collision
            // boxes for a rebuild at the next step.
            if (was == 2 || e.body == 2) boxesStale = true
        } else if (e.body == 2 && (o.has("x") || o.has("z") || o.has("w") || o.has("d")
                || o.has("h") || o.has("solid"))) boxesStale = true
        e.vx = setF(o, "vx", e.vx)
        e.vy = setF(o, "vy", e.vy)
        e.vz = setF(o, "vz", e.vz)
        e.gravity = setF(o, "gravity", e.gravity)
        e.bounce = setF(o, "bounce", e.bounce).coerceIn(0f, 1f)
        // A sprite given a width but no radius gets a radius of 0.35 of that width.
        e.radius = setF(o, "radius", if (o.has("w") && !o.has("radius") && e.kind == "sprite") e.w * 0.35f else e.radius).coerceIn(0.02f, 20f)
        // "tall" follows "h" unless given itself.
        e.tall = setF(o, "tall", if (o.has("h") && !o.has("tall")) e.h else e.tall).coerceIn(0.02f, 50f)
        if (o.has("solid")) e.solid = o.optBoolean("solid")
        if (o.has("sensor")) e.sensor = o.optBoolean("sensor")
        if (o.has("report")) e.report = o.optBoolean("report")
        if (o.has("tag")) e.tag = o.optString("tag")
        // A "chase" that is not an object, such as null, removes the chase state. An object
        // updates the existing one in place and keeps its AI memory.
        if (o.has("chase")) e.chase = o.optJSONObject("chase")?.let {
            val c = e.chase ?: Chase()
            c.target = it.optString("target", c.target)
            c.speed = it.optDouble("speed", c.speed.toDouble()).toFloat()
            c.range = it.optDouble("range", c.range.toDouble()).toFloat()
            c.sight = it.optDouble("sight", c.sight.toDouble()).toFloat()
            c.every = it.optDouble("every", c.every.toDouble()).toFloat().coerceAtLeast(0.1f)
            c.run = it.optDouble("run", c.run.toDouble()).toFloat().coerceIn(0f, 30f)
            c.keep = it.optDouble("keep", c.keep.toDouble()).toFloat().coerceIn(0f, 40f)
            c.retreat = it.optDouble("retreat", c.retreat.toDouble()).toFloat().coerceIn(0f, 1f)
            // Optional gun settings; the magazine starts full.
            it.optJSONObject("gun")?.let { g ->
                val gun = c.gun ?: Gun()
                gun.range = g.optDouble("range", gun.range.toDouble()).toFloat().coerceIn(2f, 60f)
                gun.every = g.optDouble("every", gun.every.toDouble()).toFloat().coerceIn(0.05f, 3f)
                gun.burst = g.optInt("burst", gun.burst).coerceIn(1, 30)
                gun.rest = g.optDouble("rest", gun.rest.toDouble()).toFloat().coerceIn(0.2f, 10f)
                gun.mag = g.optInt("mag", gun.mag).coerceIn(1, 200)
                gun.ammo = gun.mag
                gun.reload = g.optDouble("reload", gun.reload.toDouble()).toFloat().coerceIn(0.3f, 10f)
                gun.damage = g.optDouble("damage", gun.damage.toDouble()).toFloat()
                gun.spread = g.optDouble("spread", gun.spread.toDouble()).toFloat().coerceIn(0f, 30f)
                c.gun = gun
                // The flank side is fixed per id: +1 for an even hash code, -1 for an odd one.
                c.side = if ((e.id.hashCode() and 1) == 0) 1f else -1f
            }
            c
        }
        // Armor is the fraction of damage absorbed, capped at 95%.
        if (o.has("armor")) e.armor = setF(o, "armor", e.armor).coerceIn(0f, 0.95f)
        if (o.has("hp")) {
            e.hp = setF(o, "hp", e.hp)
            // Raising hp above hpMax without an hpMax lifts hpMax too, so health bars stay at most
            // full.
            if (!o.has("hpMax") && e.hpMax < e.hp) e.hpMax = e.hp
        }
        if (o.has("hpMax")) e.hpMax = setF(o, "hpMax", e.hpMax)
        if (o.has("voice")) {
            val v = o.opt("voice")
            // A string picks a built-in set, and an unknown name gives null. An object maps
            // moments to sound kinds directly.
            e.voice = when (v) {
                is String -> VOICES[v]
                is JSONObject -> v.keys().asSequence().associateWith { k -> v.optString(k) }
                else -> null
            }
        }
        e.spin = setF(o, "spin", e.spin)
        e.bob = setF(o, "bob", e.bob)
        // A "ttl" that is not a number resets to -1, meaning it never expires.
        if (o.has("ttl")) e.ttl = setF(o, "ttl", -1f)
        if (o.has("fade")) e.fade = o.optBoolean("fade")
        if (o.has("hide")) e.hide = o.optBoolean("hide")
        if (o.has("shadow")) e.shadow = o.optBoolean("shadow")
        if (o.has("model")) e.model = o.optString("model")
        if (o.has("rig")) e.rig = o.optString("rig")
        // The JSON key "shine" sets spec.
        e.spec = setF(o, "shine", e.spec).coerceIn(0f, 2f)
    }

    fun model(name: String, obj: String) {
        // Parse failures and empty models are ignored, keeping any earlier mesh of that name.
        val data = try { Models.obj(obj) } catch (e: Throwable) { FloatArray(0) }
        if (data.isEmpty()) return
        synchronized(lock) {
            meshData["m:$name"] = data
            // The old GL mesh is freed later on the GL thread, and meshOf builds the new one on
            // demand.
            meshes.remove("m:$name")?.let { trash.add(it) }
        }
    }

    fun rig(name: String, json: String) {
        val o = obj(json)
        val parts = o.optJSONArray("parts") ?: return
        val list = ArrayList<Part>()
        val index = HashMap<String, Int>()
        // At most 24 parts are read.
        for (i in 0 until min(parts.length(), 24)) {
            val p = parts.optJSONObject(i) ?: continue
            val size = rigV3(p.optJSONArray("size"), 0.2f, 0.4f, 0.2f)
            val color = floatArrayOf(1f, 1f, 1f, 1f)
            rgb(p.optString("color", "#b0b0b0"), color)
            // Parents must appear earlier in the list. A parent named later resolves to -1, and
            // the part hangs from the model root.
            index[p.optString("name")] = list.size
            list.add(
                Part(
                    p.optString("name"),
                    index[p.optString("parent")] ?: -1,
                    rigV3(p.optJSONArray("at"), 0f, 0f, 0f),
                    size,
                    rigV3(p.optJSONArray("offset"), 0f, -size[1] / 2f, 0f),
                    p.optString("shape", "box"),
                    color
                )
            )
        }
        val clips = HashMap<String, Clip>()
        o.optJSONObject("clips")?.let { cs ->
            val keys = cs.keys()
            while (keys.hasNext()) {
                val clipName = keys.next()
                val clip = cs.optJSONObject(clipName) ?: continue
                val frames = HashMap<Int, FloatArray>()
                clip.optJSONObject("keys")?.let { km ->
                    val pk = km.keys()
                    while (pk.hasNext()) {
                        val pname = pk.next()
                        val idx = index[pname] ?: continue
                        val arr = km.optJSONArray(pname) ?: continue
                        // Each keyframe is flat [time, x, y, z]. When drawn, x, y and z become
                        // rotations in degrees about those axes, i.e. pitch, yaw and roll. Missing
                        // values read 0.
                        val data = FloatArray(arr.length() * 4)
                        for (k in 0 until arr.length()) {
                            val kf = arr.optJSONArray(k) ?: continue
                            for (c in 0..3) data[k * 4 + c] = kf.optDouble(c, 0.0).toFloat()
                        }
                        frames[idx] = data
                    }
                }
                // len is floored at 0.05 s. Clips named idle and walk loop unless told otherwise.
                clips[clipName] = Clip(
                    clip.optDouble("len", 1.0).toFloat().coerceAtLeast(0.05f),
                    clip.optBoolean("loop", clipName == "idle" || clipName == "walk"),
                    frames
                )
            }
        }
        synchronized(lock) { rigs[name] = Rig(list, clips) }
    }

    private fun rigV3(a: org.json.JSONArray?, x: Float, y: Float, z: Float) =
        floatArrayOf(a?.optDouble(0, x.toDouble())?.toFloat() ?: x, a?.optDouble(1, y.toDouble())?.toFloat() ?: y, a?.optDouble(2, z.toDouble())?.toFloat() ?: z)

    fun camera(json: String) {
        val o = obj(json)
        synchronized(lock) {
            if (o.has("mode")) camMode = o.optString("mode")
            if (o.has("id")) camId = o.optString("id")
            // Omitted keys keep their current values, because each read defaults to the field
            // itself.
            camHeight = o.optDouble("height", camHeight.toDouble()).toFloat()
            camDistance = o.optDouble("distance", camDistance.toDouble()).toFloat().coerceIn(0.5f, 200f)
            camPitch = o.optDouble("pitch", camPitch.toDouble()).toFloat().coerceIn(-89f, 89f)
            camYaw = o.optDouble("yaw", camYaw.toDouble()).toFloat()
            fov = o.optDouble("fov", fov.toDouble()).toFloat().coerceIn(20f, 110f)
            camBob = o.optDouble("bob", camBob.toDouble()).toFloat().coerceIn(0f, 3f)
            camSpin = o.optDouble("spin", camSpin.toDouble()).toFloat()
            for (i in 0..2) {
                // x, y and z set the free camera's eye, and are also the fallback target when no
                // camId entity exists.
                val k = "xyz"[i].toString(); if (o.has(k)) camAt[i] = o.optDouble(k, 0.0).toFloat()
            }
            // An array sets a fixed look point and clears any look id; a string aims at that
            // entity every frame.
            when (val look = o.opt("look")) {
                is org.json.JSONArray -> { camLookId = ""; for (i in 0..2) camLook[i] = look.optDouble(i, 0.0).toFloat() }
                is String -> camLookId = look
            }
            // kick adds to the current camera kick instead of replacing it, clamped to ±20 degrees
            // per call.
            if (o.has("kick")) kick += o.optDouble("kick", 0.0).toFloat().coerceIn(-20f, 20f)
        }
    }

  fun control(json: String) {
    val j = obj(json)
    synchronized(lock) {
      // Every key is optional; absent ones keep their values.
      ctrlId = j.optString("id", ctrlId)
      ctrlType = j.optString("type", ctrlType)
      ctrlStick = j.optString("stick", ctrlStick)
      ctrlLook = j.optString("look", ctrlLook)
      ctrlJump = j.optString("jump", ctrlJump)
      ctrlRun = j.optString("run", ctrlRun)
      for ((i, k) in listOf("forward", "back", "left", "right", "turnLeft", "turnRight")
        .withIndex()) if (j.has(k)) ctrlKeys[i] = j.optString(k)
      ctrlSpeed = j.optDouble("speed", ctrlSpeed.toDouble()).toFloat().coerceIn(0f, 40f)
      ctrlTurn = j.optDouble("turn", ctrlTurn.toDouble()).toFloat().coerceIn(0.02f, 2f)
      ctrlJumpHeight =
        j.optDouble("jumpHeight", ctrlJumpHeight.toDouble()).toFloat().coerceIn(0f, 10f)
      if (camId.isEmpty()) camId = ctrlId // 制御対象 = 既定のカメラ視点
    }
  }

  // 手持ち武器を設定する。image が空なら HUD から武器とフラッシュを外す。
  fun weapon(json: String) {
    val j = obj(json)
    synchronized(lock) {
      val image = j.optString("image")
      // 切替開始: 旧 image が非空で新 image と違うとき(初回セットは切替なし)
      if (wImage.isNotEmpty() && image.isNotEmpty() && image != wImage) {
        wPrev = wImage; wPrevRest = wRest
        wSwapLeft = SWAP_S
        hud.beep("reload") // reload 音を流用
      }
      wImage = image
      // Unlike control(), omitted weapon fields reset to their defaults on every call.
      wRest = j.optInt("rest", 0)
      wFire = j.optInt("fire", 1)
      wSize = j.optDouble("size", 0.5).toFloat().coerceIn(0.1f, 0.9f)
      wAt = j.optDouble("at", 0.5).toFloat().coerceIn(0f, 1f)
      wReload = j.optJSONArray("reload")?.let { a -> IntArray(a.length()) { a.optInt(it) } }
        ?: IntArray(0)
      wMuzzle = j.optJSONArray("muzzle")?.let {
        floatArrayOf(it.optDouble(0, 0.5).toFloat(), it.optDouble(1, 0.2).toFloat())
      } ?: floatArrayOf(0.5f, 0.2f)
      wSound = j.optString("sound", "shoot")
      wHasDamage = j.has("damage")
      wDamage = j.optDouble("damage", 1.0)
      wSpread = j.optDouble("spread", 1.0).coerceIn(0.0, 30.0)
      wKickDeg = j.optDouble("kick", 2.5).coerceIn(0.0, 15.0)
      wRange = j.optDouble("range", 60.0).coerceIn(1.0, 500.0)
      wPellets = j.optInt("pellets", 1).coerceIn(1, 12)
      wPierce = j.optBoolean("pierce", false)
      wBlast = j.optDouble("blast", 0.0).coerceIn(0.0, 8.0)
      wDrawn = "" // 次の weaponDraw で必ず描き直す
    }
    if (wImage.isEmpty()) {
      hud.apply("""[{"id":"weapon_view","remove":true},{"id":"weapon_flash","remove":true}]""")
    } else
      weaponDraw()
  }

  // リロード開始: ms の間だけリロード演出を出す。演出中の再呼び出しは無視。
  fun reload(json: String) {
    val j = obj(json)
    synchronized(lock) {
      if (wReloadLeft > 0f) return
      // ms is clamped to 0.3..5 s. 1400 gives a 1.4 s reload, whose progress weaponDraw turns into
      // frames.
      wReloadAll = (j.optDouble("ms", 1400.0) / 1000.0).toFloat().coerceIn(0.3f, 5f)
      wReloadLeft = wReloadAll
    }
    val sound = j.optString("sound", "reload")
    // An empty sound plays nothing.
    if (sound.isNotEmpty()) hud.beep(sound)
  }

  // 手持ち武器を現在の姿勢で HUD 合成層に描き直す(内容が変わった時だけ apply)。
  private fun weaponDraw() {
    // Called on the main thread, from the frame post, relayout and weapon().
    if (wImage.isEmpty()) return
    val tex = synchronized(lock) { textures[wImage] }
    if (tex == null) {
      if (wDrawn != "none") {
        wDrawn = "none"
        hud.apply("""[{"id":"weapon_view","remove":true}]""")
      }
      return
    }
    // With effH 640 and wSize 0.5, the weapon is 320 high and 544 wide.
    val h = effH * wSize
    val w = h * 1.7f
    val wob = sin(bobPhase * 2.2f)
    // firing lasts the 0.09 s after a shot. Below, reload progress t lowers the weapon by min(1,
    // 1.6 sin(pi t)) * 0.45 h: fully down from about t 0.22 to 0.78, which is 144 px at h 320.
    val firing = wFireLeft > 0f
    // リロード進捗: 0=開始 1=完了。リロード中でなければ -1
    val reloadT = if (wReloadAll <= 0f || wReloadLeft <= 0f) -1f else
      (1f - wReloadLeft / wReloadAll)
    // 武器を下げる量: リロード、壁、downT、スロット切替の分を足していく
    var cockY = if (reloadT < 0f) 0f else
      (sin(PI * reloadT).toFloat() * 1.6f).coerceAtMost(1f) * h * 0.45f
    // A wall right ahead lowers it by up to 0.35 h.
    cockY += wWall * h * 0.35f
    // After death it slides down 1.3 h over half a second.
    if (downT >= 0f) cockY += smooth01(downT / 0.5f) * h * 1.3f
    // スロット切替: 前半は旧武器(旧 rest フレーム)を下げ、後半は新武器を上げる
    var cur = wImage
    var frameOv = -1
    if (wSwapLeft > 0f) {
      // With SWAP_S 0.24: from 0.24 to 0.12 s left, the old image drops by 1.1 h; from 0.12 s to
      // 0, the new one rises from 1.1 h back to its place.
      val half = SWAP_S / 2f
      when {
        wSwapLeft > half -> {
          cur = wPrev; frameOv = wPrevRest
          cockY += smooth01((SWAP_S - wSwapLeft) / half) * h * 1.1f // 下げていく
        }
        else -> cockY += smooth01(wSwapLeft / half) * h * 1.1f // 上がってくる
      }
    }
    // 旧画像のテクスチャが無ければ現画像で描く
    if (synchronized(lock) { textures[cur] } == null) cur = wImage
    // A swap's forced frame wins, then reload frames, then the fire or rest frame.
    val base = if (frameOv >= 0) frameOv else when {
      // リロード中は wReload のフレームを進捗に合わせて選ぶ
      reloadT >= 0f -> if (wReload.isNotEmpty())
        // With 4 reload frames at progress 0.6, index 2 is shown; at progress 1 the index is
        // capped at 3.
        wReload[minOf(wReload.size - 1, (reloadT * wReload.size).toInt())]
      else (if (firing) wFire else wRest)
      firing -> wFire
      else -> wRest
    }
    // Offsets are in effH units, so the motion looks the same in any aspect ratio.
    val x = effW * wAt + wob * effH * 0.012f + wSwayX * effH * 0.03f + wTwist * effH * 0.02f
    val y = effH - h / 2f + abs(wob) * effH * 0.012f + effH * 0.03f + wKick * h * 0.16f -
        wKickV * 0.0f + wSwayY * effH * 0.02f + cockY
    // The image grows by up to 5% per unit of kick.
    val art = "[{\"id\":\"weapon_view\",\"shape\":\"image\",\"image\":\"$cur\"," +
        "\"frame\":$base,\"z\":3,\"ms\":0," +
        "\"x\":$x,\"y\":$y,\"w\":${w * (1f + wKick * 0.05f)}," +
        "\"h\":${h * (1f + wKick * 0.05f)}}"
    // 発砲フラッシュは銃口位置に出す
    val flashX = x - w / 2f + wMuzzle[0] * w
    val flashY = y - h / 2f + wMuzzle[1] * h
    // Flash alpha falls from 1 to 0 over the 0.09 s after a shot.
    val flashAlpha = (wFireLeft / 0.09f).coerceIn(0f, 1f)
    val flashSize = h * (0.28f + 0.22f * flashAlpha)
    // リロード中・下げ中・切替中はフラッシュを出さない
    val canShoot = firing && reloadT < 0f && downT < 0f && wSwapLeft <= 0f
    val flashPart = if (canShoot) {
      // An alpha byte in front of a fixed pale-yellow colour.
      val flashC = "#" + hex((200 * flashAlpha).toInt()) + "fff2b0"
      ",{\"id\":\"weapon_flash\",\"shape\":\"oval\",\"color\":\"$flashC\"," +
          "\"glow\":${flashSize * 1.4f},\"z\":4,\"ms\":0," +
          "\"x\":$flashX,\"y\":$flashY," +
          "\"w\":${flashSize * 0.55f},\"h\":${flashSize * 0.4f},\"hide\":false}"
    } else {
      ",{\"id\":\"weapon_flash\",\"shape\":\"oval\",\"hide\":true,\"ms\":0," +
          "\"x\":$flashX,\"y\":$flashY,\"w\":1,\"h\":1}"
    }
    // 被弾ティック: 画面中央の上下左右に出す(色は hitKind)
    val thick = effH * 0.005f
    val reach = effH * 0.026f
    val cx = effW / 2f
    val cy = effH / 2f
    val drawn = if (hitLeft > 0f) {
      // Ticks start 0.028 effH from the centre and close in to 0.018 as hitLeft runs out.
      val off = effH * (0.018f + hitLeft / 0.2f * 0.010f)
      val col = when (hitKind) { 3 -> "#ffff3b30"; 2 -> "#ffffc83c"; else -> "#ffffffff" }
      // Headshot and kill ticks are longer.
      val sz = if (hitKind >= 2) reach else effH * 0.020f
      val t = thick
      fun tick(name: String, tx: Float, ty: Float, tw: Float, th: Float) =
        ",{\"id\":\"$name\",\"shape\":\"rect\",\"color\":\"$col\",\"z\":6,\"ms\":0," +
          "\"hide\":false,\"x\":$tx,\"y\":$ty,\"w\":$tw,\"h\":$th}"
      val l = tick("hit_l", cx - off - sz / 2f, cy, sz, t)
      val r = tick("hit_r", cx + off + sz / 2f, cy, sz, t)
      val u = tick("hit_u", cx, cy - off - sz / 2f, t, sz)
      val d = tick("hit_d", cx, cy + off + sz / 2f, t, sz)
      "$art$flashPart$l$r$u$d]"
    } else {
      var s = art + flashPart
      for (name in arrayOf("hit_l", "hit_r", "hit_u", "hit_d"))
        // Hidden ticks are still sent, so the HUD drops earlier visible ones; the string only
        // changes when the state does.
        s += ",{\"id\":\"$name\",\"shape\":\"rect\",\"hide\":true,\"ms\":0,\"x\":$cx,\"y\":$cy,\"w\":1,\"h\":1}"
      "$s]"
    }
    // Identical output skips the HUD call, so a still weapon costs nothing each frame.
    if (drawn != wDrawn) {
      wDrawn = drawn
      hud.apply(drawn)
    }
  }

  /**
   * Two lowercase hex digits for an alpha byte, clamped: 5 gives "05" and 300 gives "ff".
   */
  private fun hex(v: Int): String {
    val h = Integer.toHexString(v.coerceIn(0, 255))
    return if (h.length == 1) "0$h" else h
  }

  // 被弾方向を記録する(直近 4 件まで)
  private fun painFrom(x: Float, z: Float) {
    // The oldest is dropped beyond four, matching the four markers painDraw has.
    pains.add(Pain(
      x,
      z
    ))
    if (pains.size > 4) pains.removeAt(0)
  }

  // 被弾: 怯み・揺れ・血飛沫・効果音
  fun hurt(json: String) {
    val j = obj(json)
    // Defaults are 10 damage with no armor, as ballistic.
    val rawAmount = j.optDouble("amount", 10.0).toFloat().coerceAtLeast(0f)
    val rawArmor = j.optDouble("armor", 0.0).toFloat().coerceIn(0f, 1f)
    val type = j.optString("type", "ballistic")
    // Amount 20 with armor 0.25 gives 15.
    val combined = rawAmount * (1f - rawArmor) // アーマー吸収後 = 数値ダメージ
    synchronized(lock) {
      val pl = ents[ctrlId]
      // hp が来ていれば採用し、hpMax を合わせる
      if (j.has("hp") && pl != null) {
        pl.hp = j.optDouble("hp").toFloat()
        if (j.has("hpMax")) pl.hpMax = j.optDouble("hpMax").toFloat() else if (pl.hpMax < pl.hp) pl.hpMax = pl.hp
      }
      // 強度: 最大HPの 1/4 (不明なら 25) に対する比
      val refDmg = if (pl != null && pl.hpMax > 0f) pl.hpMax * 0.25f else 25f
      val strength = (combined / refDmg).coerceIn(0.15f, 1f)
      val hitter = ents[j.optString("from")]
      // NaN when neither an attacker entity nor x is given, and then no direction is recorded.
      val ax = hitter?.x ?: j.optDouble("x", Double.NaN).toFloat() // 攻撃者の位置
      val az = hitter?.z ?: j.optDouble("z", Double.NaN).toFloat()
      // 怯む向き: 攻撃者の位置が分かればその方向、無ければランダム
      var impactSign = if (Math.random() < 0.5) 1f else -1f
      if (!ax.isNaN() && pl != null) {
        painFrom(ax, az)
        val toAtt = Physics3.yawTo(pl.x, pl.z, ax, az)
        // The angle from the view heading to the attacker, wrapped to -180..180, picks the flinch
        // sign: a positive angle gives -1.
        impactSign = if ((toAtt - eyeYaw + 540f) % 360f - 180f > 0f) -1f else 1f
      }
      // At strength 0.6: a yaw jolt of 5.6 degrees, camera kick 1.8 and weapon kick velocity 10.8.
      hitYaw += impactSign * (2f + 6f * strength)
      kick += 3f * strength
      wKickV += 6f + 8f * strength
      wTwist += impactSign * 2f * strength
      when (type) {
        "explosive" -> {
          shakeLeft = maxOf(shakeLeft, 0.25f + 0.5f * strength)
          kick += 4f * strength
        }
        "energy" -> {
          energyFlash = 0.35f
          shakeLeft = maxOf(shakeLeft, 0.12f)
        }
        else -> shakeLeft = maxOf(shakeLeft, 0.10f + 0.15f * strength)
      }
      // 血飛沫: energy 以外で実ダメージがあるとき、強度に応じた数だけ画面に散らす
      if (type != "energy" && combined > 0f) {
        // Strength 0.6 gives 4 splats, each 0.36..0.5 of the screen from its centre.
        val count = (1 + strength * 5f).toInt()
        repeat(count) {
          val yaw = Math.random() * PI * 2
          val d = Math.random() * 0.14 + 0.36
          splats.add(Splat(
            (cos(yaw) * d * 0.9 + 0.5).toFloat(),
            (sin(yaw) * d + 0.5).toFloat(),
            (strength * 0.1f + 0.06f) * (Math.random().toFloat() * 0.6f + 0.6f),
            if (Math.random() < 0.5) "b0000a" else "7a0006"
          ))
        }
        // At most 14 are kept, matching painDraw's 14 slots.
        while (splats.size > 14) splats.removeAt(0)
      }
      if (rawArmor > 0f) armorFlash = 0.3f
    }
    // Sounds play after the lock is released.
    when (type) {
      "explosive" -> {
        hud.beep("explode")
        hud.effect("ring", 0.6f, 0f) // 爆発は画面リング
      }
      "energy" -> hud.beep("zap")
      else -> hud.beep("hurt")
    }
    if (rawArmor > 0f) hud.beep("clang")
    if (combined > 0f) hud.effect("grunt", 0.7f, 0f)
  }

    private fun painDraw() {
        // Clearing wPosted lets the next frame queue another redraw.
        wPosted = false
        val cx = effW / 2f; val cy = effH / 2f
        val sb = StringBuilder("[")
        fun item(j: String) { if (sb.length > 1) sb.append(','); sb.append(j) }

        // directional markers around the screen centre toward each recent hit source
        val me: Ent?
        synchronized(lock) { me = ents[ctrlId] }
        // All four slots are always sent, and empty ones are hidden so stale markers vanish.
        for (i in 0 until 4) {
            val p = pains.getOrNull(i)
            if (p == null || me == null) {
                item("""{"id":"pain_dir$i","shape":"oval","hide":true,"ms":0,"x":$cx,"y":$cy,"w":1,"h":1}""")
                continue
            }
            val rel = (Physics3.yawTo(me.x, me.z, p.x, p.z) - eyeYaw + 540f) % 360f - 180f
            val rad = Math.toRadians(rel.toDouble())
            // Markers sit on an ellipse around the centre, 0.55 effH across and 0.38 effH up and
            // down. An attacker straight ahead places its marker directly above the centre.
            val ax = cx + sin(rad).toFloat() * effH * 0.55f
            val ay = cy - cos(rad).toFloat() * effH * 0.38f
            // Alpha runs from 220 down to 0 as the hit ages.
            val a = (220 * (p.left / 1.2f).coerceIn(0f, 1f)).toInt()
            item("""{"id":"pain_dir$i","shape":"oval","color":"#${hex(a)}ff2010","glow":${effH * .09f},""" +
                "\"z\":7,\"ms\":0," +
                """"hide":false,"x":$ax,"y":$ay,"w":${effH * .07f},"h":${effH * .07f}}""")
        }
        // wound splats on the screen glass
        for (i in 0 until 14) {
            val s = splats.getOrNull(i)
            if (s == null) { item("""{"id":"pain_s$i","shape":"oval","hide":true,"ms":0,"x":$cx,"y":$cy,"w":1,"h":1}"""); continue }
            val a = (s.left / 1.6f).coerceIn(0f, 1f)
            val sz = s.size * effH
            item(
                """{"id":"pain_s$i","shape":"oval","color":"#""" +
                    "${hex((235 * a).toInt())}${s.color}\",\"glow\":${0.6f * sz}," +
                    "\"z\":7,\"ms\":0,\"hide\":false,\"x\":${s.x * effW},\"y\":${s.y * effH}," +
                    "\"w\":${sz * 1.3f},\"h\":${sz}}"
            )
        }

        // full-screen tint for armor, energy and low-health flashes
        val tint = when {
            armorFlash > 0f -> "#${hex((200 * armorFlash / 0.3f).toInt())}80b8ff"
            energyFlash > 0f -> "#${hex((220 * energyFlash / 0.35f).toInt())}e0f0ff"
            // Low health gives alpha 60..180 as lowHealth goes from 0 to 1.
            lowHealth > 0f -> "#${hex((60 + 120 * lowHealth).toInt())}6a0000"
            else -> ""
        }
        val corners = arrayOf(floatArrayOf(0f, 0f), floatArrayOf(effW, 0f), floatArrayOf(0f, effH), floatArrayOf(effW, effH),
            floatArrayOf(cx, 0f), floatArrayOf(cx, effH))   // corners + top/bottom midpoints
        for ((i, cxy) in corners.withIndex()) {
            val (ex, ey) = cxy
            if (tint.length > 0) item(
                """{"id":"pain_v$i","shape":"oval","color":"$tint","glow":${effH * 0.35f},""" +
                    "\"z\":7,\"ms\":0,\"hide\":false,\"x\":$ex,\"y\":$ey," +
                    "\"w\":${0.45f * effH},\"h\":${effH * 0.3f}}"
            ) else item("""{"id":"pain_v$i","shape":"oval","hide":true,"ms":0,"x":$ex,"y":$ey,"w":1,"h":1}""")
        }
        sb.append(']')
        // Once nothing is left, painDrawn goes back to empty, so frame() stops queuing redraws;
        // the hiding JSON was just sent.
        val allGone = pains.isEmpty() && splats.isEmpty() && tint.isEmpty()
        val json = sb.toString()
        if (json != painDrawn) { hud.apply(json); painDrawn = if (allGone) "" else json }
    }

    private fun weaponStep(dt: Float, lookDx: Float, lookDy: Float) {
        // recoil spring + twist decay
        wKickV += (-wKick * 260f - 22f * wKickV) * dt; wKick += wKickV * dt
        wTwist *= max(0f, 1f - 10f * dt)
        // sway follows the look delta, spring-damped
        wSwayX += (-lookDx * 0.06f - wSwayX) * (8f * dt).coerceAtMost(1f)
        wSwayY += (0.04f * lookDy - wSwayY) * (8f * dt).coerceAtMost(1f)
        wSwayX = wSwayX.coerceIn(-1f, 1f); wSwayY = wSwayY.coerceIn(-1f, 1f)
        if (wReloadLeft > 0f) {
            wReloadLeft -= dt
            // The reloaded event reaches the listener with the frame's other events.
            if (wReloadLeft <= 0f) { wReloadLeft = 0f; events.add("""{"t":"reloaded"}""") }
        }
        if (wSwapLeft > 0f) wSwapLeft = (wSwapLeft - dt).coerceAtLeast(0f)
        // screen-glass overlays
        wHeat = (wHeat - 1.8f * dt).coerceAtLeast(0f)
        wT += dt
        if (hitLeft > 0f) hitLeft = (hitLeft - dt).coerceAtLeast(0f)
        for (hit in pains) hit.left -= dt
        pains.removeAll { it.left <= 0f }
        for (s in splats) s.left -= dt
        splats.removeAll { it.left <= 0f }
        armorFlash = (armorFlash - dt).coerceAtLeast(0f)
        energyFlash = (energyFlash - dt).coerceAtLeast(0f)
        hitYaw *= max(0f, 1f - 7f * dt)   // back-hit yaw kick decays

        // low-health loop + heartbeat
        ents[ctrlId]?.let { me ->
            if (me.hpMax > 0f) lowHealth = if (me.hp > 0f) ((0.3f - me.hp / me.hpMax) / 0.3f).coerceIn(0f, 1f) else 0f
        }
        // Below 30% health lowHealth rises linearly: 15% gives 0.5 and 0% alive gives 1, while
        // dead gives 0. The heartbeat period shortens from 1.05 s to 0.7 s.
        if (lowHealth > 0f && downT < 0f) {
            beatIn -= dt
            if (beatIn <= 0f) {
                beatIn = 1.05f - 0.35f * lowHealth
                hud.effect("heartbeat", 0.5f + 0.5f * lowHealth, 0f)
            }
        }
        // low-health wobble (extra hand tremor added like sway)
        ents[ctrlId]?.let { me ->
            if (me.hpMax > 0f && me.hp > 0f && me.hp / me.hpMax < 0.3f) {
                // Two sines of different rates add a hand tremor under 30% health.
                wSwayX += sin(wT * 9.0).toFloat() * 0.03f
                wSwayY += sin(wT * 7.3).toFloat() * 0.03f
            }
        }
        // short ray toward the wall ahead → closeness
        var cl = 0f     // 1 = up against it
        if (ents[ctrlId] != null && hasMap) {
            // A 1.1 m probe just below the eye, along the flat view direction.
            val hr = Physics3.ray(grid, eye[0], eye[1] - 0.15f, eye[2], fwd[0], 0f, fwd[2], 1.1f)
            val d = if (hr.kind != 0) hr.dist else 1.1f
            // A hit at 0.4 m or closer gives 1, a hit at 1.1 m or none gives 0, and 0.75 m gives
            // 0.5.
            cl = ((1.1f - d) / 0.7f).coerceIn(0f, 1f)
        }
        wWall += (cl - wWall) * (7f * dt).coerceAtMost(1f)
    }

    // Fires one shot of the current weapon; JSON arguments override the
    // loadout. Returns the first hit with the hit and kill counts.
    fun shoot(json: String): String {
        val s = obj(json)
        // Refused with hit "busy" while reloading, swapping or dead.
        val busy = synchronized(lock) { wReloadLeft > 0f || wSwapLeft > 0f || downT >= 0f }
        if (busy) return "{\"hit\":\"busy\"}"
        // Shots come from the controlled entity, or from the camera's entity when there is none.
        val from = synchronized(lock) { if (ents.containsKey(ctrlId)) ctrlId else camId }
        // debug aim assist: turn toward the nearest seeing chaser within 35 degrees
        if (dbg and 0x400 != 0) synchronized(lock) {
            val ctrl = ents[ctrlId] ?: return@synchronized
            val tgt = ents.values
                .filter { it.chase?.seeing == true && it.state != "die" && it.state != "dead" }
                .minByOrNull { kotlin.math.abs(((Physics3.yawTo(ctrl.x, ctrl.z, it.x, it.z) - ctrl.yaw + 540f) % 360f) - 180f) }
            if (tgt != null) {
                val want = Physics3.yawTo(ctrl.x, ctrl.z, tgt.x, tgt.z)
                if (kotlin.math.abs(((want - ctrl.yaw + 540f) % 360f) - 180f) < 35f) {
                    ctrl.yaw = want
                    lookPitch = Math.toDegrees(atan2(
                        (tgt.y + tgt.tall * 0.6f - (ctrl.y + camHeight)).toDouble(),
                        Math.hypot((tgt.x - ctrl.x).toDouble(), (tgt.z - ctrl.z).toDouble()))).toFloat() - camPitch
                    // look(0) refreshes eye and fwd at once, so the rays below use the new aim.
                    look(0f)
                }
            }
        }
        val pellets = s.optInt("pellets", wPellets).coerceIn(1, 12)
        val pierce = s.optBoolean("pierce", wPierce)
        val blast = s.optDouble("blast", wBlast); val rng = s.optDouble("range", wRange)
        // Damage is applied only when this call or the current weapon gives an amount.
        val dOn = s.has("damage") || wHasDamage; val dAmt = s.optDouble("damage", wDamage)
        var nHit = 0; var nKill = 0; var head = false; var firstR: JSONObject? = null; var firstH: JSONObject? = null
        // spread widens with movement speed and weapon heat
        val spread = synchronized(lock) {
            val ctrl = ents[ctrlId]
            // Moving at 4.5 or faster adds 1.6 to the multiplier, so spread = base * (1 + 1.6 *
            // mov + heat). Base 1 at half speed with heat 0.9 gives 2.7.
            val mov = if (ctrl != null) (hypot(ctrl.vx.toDouble(), ctrl.vz.toDouble()) / 4.5).coerceIn(0.0, 1.0) else 0.0
            s.optDouble("spread", wSpread) * (1.0 + mov * 1.6 + wHeat)
        }
        // Each pellet is a separate ray with its own random spread.
        repeat(pellets) { pellet ->
            val r = obj(ray(JSONObject().put("from", from).put("range", rng).put("spread", spread).toString()))
            if (firstR == null) firstR = r
            val kind = r.optString("hit")
            // armed chasers close to the shot's line get stressed and alerted
            synchronized(lock) {
                for (o in ents.values) {
                    val c = o.chase ?: continue
                    if (c.gun == null || o.id == r.optString("id")) continue
                    val lx = o.x - eye[0]; val lz = o.z - eye[2]
                    val along = lx * fwd[0] + lz * fwd[2]
                    // Only armed chasers between the eye and the hit point, within 1.5 m of the
                    // line, are stressed.
                    if (along <= 0f || along >= r.optDouble("dist", 60.0)) continue
                    val px = eye[0] + fwd[0] * along - o.x; val pz = eye[2] + fwd[2] * along - o.z
                    if (px * px + pz * pz < 2.25f) { c.stress = (c.stress + 0.12f).coerceAtMost(1f); c.alerted = true
                        ents[ctrlId]?.let { c.lastX = it.x; c.lastZ = it.z } } }
            }
            val hx = r.optDouble("x").toFloat(); val hy = r.optDouble("y").toFloat(); val hz = r.optDouble("z").toFloat()
            // non-body hits throw sparks and dust, for the first four pellets only
            if (kind != "none" && kind.isNotEmpty() && kind != "body" && pellet < 4) synchronized(lock) {
                // Pulled 8 cm back toward the shooter, so the particles spawn in front of the
                // surface.
                val ax = hx - fwd[0] * 0.08f; val ay = hy - fwd[1] * 0.08f; val az = hz - fwd[2] * 0.08f
                sparkle(ax, ay, az, 10, "#ffc860", false)
                sparkle(ax, ay, az, 3, "#40403c", true)
                noiseAt(if (Math.random() < 0.3) "ricochet" else "hit", ax, az, 0.5f)
            }
            if (kind == "body" && r.has("id")) {
                nHit++; if (r.optString("part") == "head") head = true
                if (firstH == null) firstH = r
                if (dOn) {
                    // headshots deal double damage
                    val mul = if (r.optString("part") == "head") 2.0 else 1.0
                    var dd = obj(damage(JSONObject().put("id", r.optString("id")).put("amount", dAmt * mul)
                        .put("pierce", pierce).put("from", from).put("part", r.optString("part")).toString()))
                    if (dd.optBoolean("dead")) nKill++
                    r.put("hp", dd.optDouble("hp", 0.0)).put("dead", dd.optBoolean("dead"))
                    // The second ray starts 5 cm past the hit, skips the first body, and only gets
                    // the range left over, at least 0.5 m.
                    if (pierce) {
                        // piercing rounds trace on past the body for half damage
                        val r2 = obj(ray(JSONObject()
                            .put("x", hx + fwd[0] * 0.05).put("y", hy).put("z", hz + fwd[2] * 0.05)
                            .put("yaw", r.optDouble("yaw")).put("pitch", r.optDouble("pitch"))
                            .put("skip", r.optString("id")).put("range", (rng - r.optDouble("dist", 0.0)).coerceAtLeast(0.5)).toString()))
                        if (r2.optString("hit") == "body" && r2.has("id")) {
                            nHit++
                            dd = obj(damage(JSONObject().put("id", r2.optString("id")).put("amount", dAmt * 0.5)
                                .put("pierce", true).put("from", from).toString()))
                            if (dd.optBoolean("dead")) nKill++
                        }
                    }
                } else synchronized(lock) {
                    // without damage, still show a hit splash
                    ents[r.optString("id")]?.let { e -> sparkle(e.x, e.y + e.tall * 0.6f, e.z, 7, "#fff2c0") }
                }
            }
            // explosive rounds blast once, at the first pellet's hit point
            if (blast > 0.0 && kind != "none" && kind.isNotEmpty() && pellet == 0) {
                val b = obj(blast(JSONObject().put("x", hx.toDouble()).put("y", hy.toDouble())
                    .put("z", hz.toDouble()).put("radius", blast).put("damage", dAmt * 1.5)
                    .put("force", 5).put("from", from).toString()))
                // Blast kills add to the kill count.
                b.optJSONArray("hit")?.let { a -> for (i in 0 until a.length()) if (a.optJSONObject(i)?.optBoolean("dead") == true) nKill++ }
            }
        }
        // recoil and heat: held fire walks the shot wide
        synchronized(lock) {
            // Each shot gives 0.09 s of flash, +9 recoil velocity, a random twist, and +0.45 heat
            // up to 2.5.
            wFireLeft = 0.09f; wKickV += 9f; wTwist += (Math.random().toFloat() - 0.5f) * 1.2f; wHeat = (wHeat + 0.45f).coerceAtMost(2.5f)
            kick += s.optDouble("kick", wKickDeg).toFloat().coerceIn(0f, 15f)
            // muzzle flash: a short-lived fading light at the barrel
            val fl = s.optJSONObject("light") ?: JSONObject().put("color", "#ffd9a0").put("power", 6).put("range", 11)
            val light = lightOf(fl)
            // One shared muzzle-light entity, revived by each shot. Its 0.07 s ttl removes it soon
            // after the last one, and getOrPut makes it again.
            val m = ents.getOrPut("__muzzle") { Ent("__muzzle") }
            m.hide = false; m.shadow = false; m.kind = "none"; m.light = light
            m.ttl = 0.07f; m.fade = true; m.h = 0f
            m.x = eye[0] + fwd[0] * 0.5f; m.y = eye[1] - 0.1f; m.z = eye[2] + fwd[2] * 0.5f
            // chasers within 25 m that don't see the player hear the shot
            ents[ctrlId]?.let { ctrl ->
                for (o in ents.values) {
                    val c = o.chase ?: continue
                    val dx = o.x - ctrl.x; val dz = o.z - ctrl.z
                    // 625 is 25 m squared.
                    if (!c.seeing && dx * dx + dz * dz < 625f) {
                        c.lastX = ctrl.x; c.lastZ = ctrl.z; c.wayX = Float.NaN; c.alerted = true
                    }
                }
            }
            // Marker kind is 3 for a kill, 2 for a headshot and 1 for a hit.
            if (nHit > 0) { hitKind = if (nKill > 0) 3 else if (head) 2 else 1; hitLeft = 0.2f }
        }
        val snd = s.optString("sound", wSound); if (snd.isNotEmpty()) hud.beep(snd)
        if (nHit > 0) hud.beep(when { nKill > 0 -> "kill"; head -> "headshot"; else -> "hitmark" })
        // The result is the first body hit if any, else the first pellet's ray.
        val out = (firstH ?: firstR ?: JSONObject().put("hit", "none")).put("hits", nHit).put("kills", nKill)
        return out.toString()
    }

    // Spawns n particles at a point; smoke drifts up slowly, sparks fly and fall.
    private fun sparkle(x: Float, y: Float, z: Float, n: Int, color: String, smoke: Boolean = false) {
        val c = FloatArray(4)
        rgb(color, c)
        for (i in 0 until n) {
            // When full, the oldest particle is dropped for each new one.
            if (sparks.size >= MAX_SPARKS) sparks.removeAt(0)
            val p = Spark()
            val yaw = Math.random() * Math.PI * 2
            val pitch = Math.random() * Math.PI - Math.PI / 2
            val speed = (if (smoke) 0.5f else 3.2f) * (Math.random().toFloat() * 0.6f + 0.4f)
            p.x = x; p.y = y; p.z = z
            p.vx = (Math.cos(yaw) * Math.cos(pitch)).toFloat() * speed
            // Directions are random in yaw and pitch, and every particle gets an extra upward
            // push: 1 for sparks, 0.5 for smoke.
            p.vy = Math.sin(pitch).toFloat() * speed + (if (smoke) 0.5f else 1.0f)
            p.vz = (Math.sin(yaw) * Math.cos(pitch)).toFloat() * speed
            p.lifeSpan = (if (smoke) 0.7f else 0.35f) * (Math.random().toFloat() * 0.4f + 0.6f)
            p.life = p.lifeSpan
            p.size = if (smoke) 0.22f else 0.07f
            // Sparks triple the colour, so they come out brighter than the given colour.
            val boost = if (smoke) 1.0f else 3.0f
            p.r = c[0] * boost; p.g = c[1] * boost; p.b = c[2] * boost
            // Smoke has a slightly negative gravity and drifts up. step() bounces both kinds off y
            // 0.02.
            p.gravity = if (smoke) -0.03f else 0.7f
            p.solid = smoke
            sparks.add(p)
        }
    }

    // Applies damage to an entity; returns its hp and whether it died.
    fun damage(json: String): String {
        val s = obj(json)
        var tag = ""
        var dead: Boolean
        val out = synchronized(lock) {
            // An unknown id reports hp 0 and not dead.
            val e = ents[s.optString("id")] ?: return "{\"hp\":0,\"dead\":false}"
            dead = true
            // A dying entity reports dead again, without effects or a new event.
            if (e.state == "die" || e.state == "dead") return JSONObject().put("hp", 0).put("dead", true).toString()
            val amount = s.optDouble("amount", 1.0).toFloat()
            val armor = if (s.optBoolean("pierce")) 0f else e.armor
            val dealt = amount * (1f - armor)
            if (armor > 0f) {
                sparkle(e.x, e.y + e.tall * 0.6f, e.z, 6, "#d8e4ff")
                noiseAt("clang", e.x, e.z, 0.5f)
            }
            e.hp = e.hp - dealt
            // Without hpMax, the first hit sets it to the hp before the hit, so a health bar shows
            // from then on.
            if (e.hpMax <= 0f) e.hpMax = e.hp + dealt
            // The source for knockback and alerting is the from entity, else the controlled one.
            val src = ents[s.optString("from")] ?: ents[ctrlId]
            // knock physical bodies away from the shooter
            if (src != null && e.body == 1) {
                // Dynamic bodies get 3 m/s away from the source.
                val dx = e.x - src.x; val dz = e.z - src.z
                val d = Math.sqrt((dx * dx + dz * dz).toDouble()).toFloat().coerceAtLeast(0.01f)
                e.vx = e.vx + dx / d * 3f
                e.vz = e.vz + dz / d * 3f
            }
            sparkle(e.x, e.y + e.tall * 0.6f, e.z, 9, "#ffd070")
            sparkle(e.x, e.y + e.tall * 0.6f, e.z, 2, "#2a2a28", true)
            val c = e.chase
            if (c != null) {
                c.alerted = true
                if (src != null) { c.lastX = src.x; c.lastZ = src.z }
                val headHit = s.optString("part") == "head"
                // heavy means at least 30% of hpMax in one hit. Stagger is 0.55 s for the head,
                // 0.4 for heavy, 0.15 otherwise, and never shortens a longer one.
                val heavy = e.hpMax > 0f && dealt >= e.hpMax * 0.3f
                c.staggerT = Math.max(c.staggerT, if (headHit) 0.55f else if (heavy) 0.4f else 0.15f)
                if ((headHit || heavy) && src != null && e.body == 1) {
                    val dx = e.x - src.x; val dz = e.z - src.z
                    val d = Math.hypot(dx.toDouble(), dz.toDouble()).toFloat().coerceAtLeast(0.01f)
                    e.vx = e.vx + dx / d * 2.5f
                    e.vz = e.vz + dz / d * 2.5f
                }
                c.stress = (c.stress + (if (headHit) 0.45f else 0.3f)).coerceAtMost(1f)
                // Armed chasers rethink at once and drop their cover.
                if (c.gun != null) { c.think = 0f; c.coverX = Float.NaN }
            }
            if (e.hp <= 0f) {
                e.hp = 0f
                tag = e.tag
                if (e.chase?.gun != null) {
                    // armed allies within 10 m are shaken by the loss
                    for (o in ents.values) {
                        val c2 = o.chase ?: continue
                        if (o === e || c2.gun == null || !(Math.hypot((o.x - e.x).toDouble(), (o.z - e.z).toDouble()) < 10.0)) continue
                        c2.stress = (c2.stress + 0.3f).coerceAtMost(1f)
                    }
                    // remember how close and from where the player kills
                    val ctrl = ents[ctrlId]
                    if (ctrl != null) {
                        // A kill within 7 m counts as near.
                        if (Math.hypot((ctrl.x - e.x).toDouble(), (ctrl.z - e.z).toDouble()) < 7.0) killsNear++ else killsFar++
                        camps.add(floatArrayOf(ctrl.x, ctrl.z))
                        // Only the last six kill spots are remembered.
                        if (camps.size > 6) camps.removeAt(0)
                        if (dbg and 0x80 != 0) Log.i(TAG, "learned near $killsNear far $killsFar camps ${camps.size}")
                    }
                }
                set(e, JSONObject().put("state", "die"))
                // set() to "die" above has already cleared the body, chase and light.
                sparkle(e.x, e.y + e.tall * 0.5f, e.z, 16, "#ffb040")
                sparkle(e.x, e.y + e.tall * 0.4f, e.z, 5, "#303030", true)
            } else {
                set(e, JSONObject().put("state", "hurt"))
                dead = false
            }
            JSONObject().put("hp", e.hp.toDouble()).put("dead", dead).toString()
        }
        // The dead event is queued after the first lock, carrying the tag taken from the entity.
        if (dead) {
            synchronized(lock) {
                events.add(JSONObject().put("t", "dead").put("a", s.optString("id")).put("tag", tag).toString())
            }
            return out
        }
        return out
    }

  fun blast(json: String): String {
    val c = obj(json)
    val bx = c.optDouble("x", 0.0).toFloat()
    val bz = c.optDouble("z", 0.0).toFloat()
    val by = c.optDouble("y", 1.0).toFloat()
    val r = c.optDouble("radius", 3.5).toFloat().coerceIn(0.5f, 20f)
    val damage = c.optDouble("damage", 3.0).toFloat().coerceAtLeast(0f)
    val force = c.optDouble("force", 9.0).toFloat().coerceIn(0f, 40f)
    val color = c.optString("color", "#ffa040")
    // The hits are collected under the lock and damaged after it, each as id, amount and tag.
    val hits = ArrayList<Triple<String, Float, String>>()

    synchronized(lock) {
      for (e in ents.values) {
        // Ids starting with __ (muzzle and blast lights) and dying entities are skipped.
        if (e.id.startsWith("__") || e.state == "die" || e.state == "dead") continue
        val dx = e.x - bx; val dz = e.z - bz
        val d = sqrt(dx * dx + dz * dz)
        if (d > r) continue
        // A wall between the centre and the entity blocks the blast entirely.
        if (hasMap && !Physics3.clearLine(grid, bx, bz, e.x, e.z)) continue
        // falloff runs from 1 at the centre to 0 at the edge; radius 4 at distance 1 gives 0.75.
        val falloff = 1f - d / r
        val nd = if (d > 0.01f) dx / d else 0f
        val nz = if (d > 0.01f) dz / d else 0f
        if (e.body == 1) {
          // Force eases out with range.
          e.vx += nd * force * falloff; e.vz += nz * force * falloff
          // Upward kick.
          e.vy += 0.45f * force * falloff; e.ground = false
        }
        // Stress and stagger the chaser.
        e.chase?.let {
          it.stress = (it.stress + falloff * 0.5f + 0.2f).coerceAtMost(1f)
          it.staggerT = maxOf(it.staggerT, falloff * 0.6f)
        }
        // Caught in the blast: kick and shake the controlled view.
        if (e.id == ctrlId) { wKickV += 12f * falloff; wTwist += 2.5f * falloff; shakeLeft = maxOf(shakeLeft, 0.15f + falloff * 0.5f); kick += 6f * falloff }
        // Things with health, or the controlled entity, are hit. Damage is 35% at the edge up to
        // 100% at the centre, so damage 3 at falloff 0.75 gives 2.51.
        if (damage > 0f && (e.hpMax > 0f || e.hp > 0f || e.id == ctrlId))
          hits.add(Triple(e.id, damage * (0.35f + 0.65f * falloff), e.tag))
      }
      // Sparks, smoke, and core.
      sparkle(bx, by, bz, 40, color)
      sparkle(bx, by, bz, 14, "#383430", smoke = true)
      sparkle(bx, by + 0.3f, bz, 10, "#ffe0a0")
      // Short-lived blast light.
      val bl = ents.getOrPut("__blast") { Ent("__blast") }
      bl.hide = false; bl.shadow = false; bl.kind = "none"; bl.h = 0f
      bl.x = bx; bl.y = by + 0.5f; bl.z = bz
      bl.light = lightOf(JSONObject().put("color", color).put("power", 9).put("range", r * 3f))
      bl.ttl = 0.35f; bl.fade = true
      // Shake more the closer the controlled entity is.
      ents[ctrlId]?.let { me -> val d = hypot(me.x - bx, me.z - bz); shakeLeft = maxOf(shakeLeft, (0.6f - d * 0.04f).coerceIn(0f, 0.6f)) }
      // Blast sound.
      val sound = c.optString("sound", "explode")
      // Heard 40% louder than a normal sound.
      noiseAt(sound, bx, bz, 1.4f)
    }
    val arr = JSONArray()
    // Damage runs after the lock is released, one call per hit; damage() takes the lock itself.
    for ((id, amt, tag) in hits) {
      if (id == ctrlId) {
        // A controlled entity without health is reported, not damaged.
        val noHealth = synchronized(lock) { val me = ents[id]; me == null || (me.hpMax <= 0f && me.hp <= 0f) }
        if (noHealth) { arr.put(JSONObject().put("id", id).put("tag", tag).put("amount", amt.toDouble()).put("dead", false)); continue }
      }
      val st = obj(damage(JSONObject().put("id", id).put("amount", amt.toDouble()).put("from", c.optString("from")).toString()))
      arr.put(JSONObject().put("id", id).put("tag", tag).put("amount", amt.toDouble()).put("dead", st.optBoolean("dead")))
    }
    return JSONObject().put("hit", arr).toString()
  }

  // Casts a ray from an entity or a given point and reports what it hits.
  fun ray(json: String): String {
    val c = obj(json)
    synchronized(lock) {
      val shooter = ents[c.optString("from")]
      // With no shooter, the origin defaults to (0, 1, 0) with yaw and pitch 0.
      var ox = c.optDouble("x", 0.0).toFloat(); var oz = c.optDouble("z", 0.0).toFloat()
      var oy = c.optDouble("y", 1.0).toFloat()
      var yaw = c.optDouble("yaw", 0.0).toFloat(); var pitch = c.optDouble("pitch", 0.0).toFloat()
      // The camera's entity shoots from camHeight with the current eye yaw and pitch, so recoil
      // and shake count. Others shoot level from 85% of their height along their yaw.
      if (shooter != null) { ox = shooter.x; oz = shooter.z; oy = shooter.y + if (shooter.id == camId) camHeight else shooter.tall * 0.85f
        if (!c.has("yaw")) yaw = if (shooter.id == camId) eyeYaw else shooter.yaw
        if (!c.has("pitch")) pitch = if (shooter.id == camId) eyePitch else 0f }
      // Spread jitters yaw and pitch at random.
      val sp = c.optDouble("spread", 0.0).toFloat()
      // Spread 4 jitters each of yaw and pitch by up to ±2.
      if (sp > 0f) { yaw += (Math.random().toFloat() - 0.5f) * sp
        pitch += (Math.random().toFloat() - 0.5f) * sp }
      val dir = Physics3.direction(yaw, pitch)
      val cand = ArrayList<Ent>()
      val skip = c.optString("skip")
      for (e in ents.values) {
        // Only visible, non-sensor, living bodies other than the shooter and skip can be hit.
        if (e.body == 0 || e.sensor || e.hide || e === shooter || e.id == skip ||
            e.state == "die" || e.state == "dead") continue
        cand.add(e)
      }
      // Packed as x, z, y, radius and tall per candidate, and hit.body indexes cand.
      val ents5 = FloatArray(cand.size * 5)
      var wi = 0
      for (e in cand) {
        ents5[wi] = e.x; ents5[wi + 1] = e.z; ents5[wi + 2] = e.y; ents5[wi + 3] = e.radius
        ents5[wi + 4] = e.tall; wi += 5
      }
      val range = c.optDouble("range", 60.0).toFloat().coerceIn(0.1f, 500f)
      val hit = Physics3.ray(grid, ox, oy, oz, dir[0], dir[1], dir[2], range, ents5)
      // Hit kinds 0..4 map to these names.
      val out = JSONObject().put("hit", arrayOf("none", "wall", "floor", "ceil", "body")[hit.kind])
        .put("x", hit.x.toDouble()).put("y", hit.y.toDouble()).put("z", hit.z.toDouble())
        .put("dist", hit.dist.toDouble())
      // Echo the final aim, spread included.
      out.put("yaw", yaw.toDouble()).put("pitch", pitch.toDouble())
      if (hit.kind == 4) { val e = cand[hit.body]; out.put("id", e.id).put("tag", e.tag)
        // Above 80% of its height counts as the head: a 1.8-tall body hit 1.5 above its feet is a
        // headshot.
        out.put("part", if (e.tall > 0f && (hit.y - e.y) / e.tall > 0.8f) "head" else "body") }
      return out.toString()
    }
  }

  fun where(id: String): String {
    synchronized(lock) {
      // "camera" reports the eye after shake and kick.
      if (id == "camera") return JSONObject().put("x", eye[0].toDouble()).put("y", eye[1].toDouble()).put("z", eye[2].toDouble())
        .put("yaw", eyeYaw.toDouble()).put("pitch", eyePitch.toDouble()).put("there", true).toString()
      val e = ents[id] ?: return "{\"there\":false}"
      return JSONObject().put("x", e.x.toDouble()).put("y", e.y.toDouble()).put("z", e.z.toDouble())
        .put("yaw", e.yaw.toDouble()).put("vx", e.vx.toDouble()).put("vy", e.vy.toDouble()).put("vz", e.vz.toDouble())
        .put("ground", e.ground).put("there", true).toString()
    }
  }

  // Line of sight from a's eye height to b's upper body, up to a range of 200.
  fun sees(a: String, b: String): Boolean {
    synchronized(lock) {
      val e = ents[a] ?: return false
      val ta = ents[b] ?: return false
      // Aims from 85% of a's height to 60% of b's.
      return Physics3.sees(grid, e.x, e.y + e.tall * 0.85f, e.z, ta.x, ta.y + ta.tall * 0.6f, ta.z, 200f)
    }
  }

  fun burst(json: String) {
    val c = obj(json)
    synchronized(lock) {
      val rgb = FloatArray(4)
      val colorHex = c.optString("color", "#ffd060")
      rgb(colorHex, rgb)
      // n is clamped to 1..80, and each particle draws a fresh random direction.
      val n = c.optInt("n", 14).coerceIn(1, 80)
      val speed = c.optDouble("speed", 3.0).toFloat()
      val up = c.optDouble("up", 0.3).toFloat()
      val smoke = c.optBoolean("smoke")
      val glow = c.optDouble("glow", 2.5).toFloat()
      for (i in 0 until n) {
        if (sparks.size >= MAX_SPARKS) sparks.removeAt(0)       // cap: the oldest goes first
        val s = Spark()
        val ang = Math.random() * Math.PI * 2
        val elev = Math.random() * Math.PI - Math.PI / 2                  // -90°..90°
        val spd = speed * (0.4f + Math.random().toFloat() * 0.6f)
        s.x = c.optDouble("x", 0.0).toFloat(); s.y = c.optDouble("y", 1.0).toFloat(); s.z = c.optDouble("z", 0.0).toFloat()
        s.vx = (cos(ang) * cos(elev)).toFloat() * spd
        // up adds up * speed upward to every particle.
        s.vy = sin(elev).toFloat() * spd + up * speed
        s.vz = (sin(ang) * cos(elev)).toFloat() * spd
        // Life is 60..100% of ms, with ms clamped to 0.05..6 s.
        s.lifeSpan = (c.optDouble("ms", 600.0) / 1000.0).toFloat().coerceIn(0.05f, 6f) * (0.6f + Math.random().toFloat() * 0.4f)
        s.life = s.lifeSpan
        s.size = c.optDouble("size", 0.15).toFloat().coerceIn(0.01f, 5f)
        val g = if (smoke) 1f else glow                    // smoke stays matte, sparks glow
        s.r = rgb[0] * g; s.g = rgb[1] * g; s.b = rgb[2] * g
        s.gravity = c.optDouble("gravity", if (smoke) -0.05 else 0.6).toFloat()
        s.solid = smoke
        sparks.add(s)
      }
    }
  }

  // Shows the card described by json, or closes it when json has no title,
  // text or button.
  fun card(json: String) {
    val c = obj(json)
    val ids = arrayOf("card_dim", "card_panel", "card_title", "card_text", "card_detail", "card_button", "card_label")
    if (!c.has("title") && !c.has("text") && !c.has("button")) {
      val rm = JSONArray()
      for (id in ids) rm.put(JSONObject().put("id", id).put("remove", true))
      cardId?.let { rm.put(JSONObject().put("id", it).put("remove", true)) }
      cardId = null; cardJson = null
      hud.apply(rm.toString())
      // Closing always resumes the simulation, whatever its state before the card opened.
      running = true
      // Bring back a saved calm track, if any.
      val restore = synchronized(lock) {
        if (savedCalm.isNotEmpty()) {
          val r = savedCalm
          calmTrack = savedCalm; combatTrack = savedCombat
          savedCalm = ""; savedCombat = ""
          fighting = false; quietFor = 0f
          r
        } else ""
      }
      // The restored track plays at the last music volume.
      if (restore.isNotEmpty()) hud.music(JSONObject().put("track", restore).put("volume", musicVol.toDouble()).toString())
      return
    }
    running = false
    // Kept so that relayout can lay the card out again at a new size.
    cardJson = json
    val w = effW.toDouble(); val h = effH.toDouble(); val m = minOf(w, h)
    val label = c.optString("button", "PLAY")
    // The button's id is the card's id, so a press reports it.
    val id = c.optString("id", "card")
    // A card with another button id removes the old button.
    val old = cardId
    if (old != null && old != id) hud.apply(JSONArray().put(JSONObject().put("id", old).put("remove", true)).toString())
    cardId = id
    val arr = JSONArray()
    // Dim: whole view.
    cardItem(arr, "card_dim", "rect", w / 2, h / 2, w, h, "#c0000000", 900)
    // Panel.
    cardItem(arr, "card_panel", "rect", w / 2, h / 2, m * 0.86, m * 0.78, "#f0101620", 901)
      .put("round", m * 0.04).put("stroke", 0)
    // Title, text and detail lines.
    cardItem(arr, "card_title", "text", w / 2, h / 2 - m * 0.24, m * 0.8, m * 0.1, c.optString("color", "#ffffd060"), 902)
      .put("text", c.optString("title")).put("size", m * 0.085)
    cardItem(arr, "card_text", "text", w / 2, h / 2 - m * 0.1, m * 0.8, m * 0.06, "#ffffffff", 902)
      .put("text", c.optString("text")).put("size", m * 0.045)
    cardItem(arr, "card_detail", "text", w / 2, h / 2 + m * 0.0, m * 0.8, m * 0.05, "#ffb8c0cc", 902)
      .put("text", c.optString("detail")).put("size", m * 0.036)
    // The button and its label.
    cardItem(arr, id, "rect", w / 2, h / 2 + m * 0.2, m * 0.6, m * 0.14, "#ffd9480f", 903)
      .put("round", m * 0.03).put("press", true)
    cardItem(arr, "card_label", "text", w / 2, h / 2 + m * 0.2, m * 0.6, m * 0.07, "#ffffffff", 904)
      .put("text", label).put("size", m * 0.055)
    hud.apply(arr.toString())
  }

  private fun cardItem(a: JSONArray, id: String, shape: String, x: Double, y: Double, w: Double, h: Double, color: String, z: Int): JSONObject {
    val o = JSONObject().put("id", id).put("shape", shape).put("x", x).put("y", y).put("w", w).put("h", h).put("color", color).put("z", z)
    a.put(o); return o
  }

  // === Reset + stats ===

  fun clear() {
    // Clears the HUD and the weapon and pain overlays; textures, rigs, meshes and the weapon setup
    // stay.
    hud.clear(); hudItems.clear(); cardJson = null; cardId = null
    // Reset the view and pain overlay state.
    wDrawn = ""; downT = -1f; wSwapLeft = 0f; pains.clear(); splats.clear(); lowHealth = 0f; armorFlash = 0f; energyFlash = 0f; painDrawn = ""
    synchronized(lock) {
      ents.clear(); lamps.clear(); doors.clear(); sparks.clear()
      touching.clear(); events.clear()
      // Old chunk meshes go to trash, to be freed on the GL thread.
      for (c in chunks) c.mesh?.let { trash.add(it) }; chunks = ArrayList()
      hasMap = false; grid = Physics3.Grid(1, 1, 2f, 3f); boxesStale = true
    }
  }

  /**
   * Figures come from the last measured frame; scale is rounded to two decimals.
   */
  fun stats(): String = JSONObject().put("fps", Math.round(statFps)).put("draws", statDraws)
    .put("triangles", statTris).put("things", ents.size).put("lights", statLights)
    .put("scale", Math.round(scale * 100) / 100.0).put("error", Gl3.lastError).toString()

  // === JSON field helpers ===
  private fun obj(json: String): JSONObject = try { JSONObject(json) } catch (e: Exception) { JSONObject() }

  /**
   * Parses through SceneMath.color with -1 as the fallback and stores linear values; out[3] is
   * left alone.
   */
  private fun rgb(c: String, out: FloatArray) {
    val p = SceneMath.color(c, -1)
    out[0] = lin(Color.red(p)); out[1] = lin(Color.green(p)); out[2] = lin(Color.blue(p))
  }

  /**
   * Five floats: r, g and b already times power, then range and flicker. Power 2 on white gives 2,
   * 2, 2.
   */
  private fun lightOf(l: JSONObject): FloatArray{
    val color = FloatArray(5)
    rgb(l.optString("color", "#ffd9a0"), color)
    val power = l.optDouble("power", 2.0).toFloat().coerceIn(0f, 30f)
    color[0] *= power; color[1] *= power; color[2] *= power
    color[3] = l.optDouble("range", 9.0).toFloat().coerceIn(0.5f, 80f)
    color[4] = l.optDouble("flicker", 0.0).toFloat().coerceIn(0f, 1f)
    return color
  }

  /**
   * Map texture keys: an object becomes "image:frame", a plain name "name:0", and a "#" colour
   * stays as it is; anything else takes the default.
   */
  private fun texKey(v: Any?, otherwise: String): String = when (v) {
    is JSONObject -> v.optString("image") + ":" + v.optInt("frame")
    is String -> if (v.startsWith("#")) v else "$v:0"
    else -> otherwise
  }

  private fun step(dtIn: Float){
    // dtIn is at most 0.05 s, from frame(). During slow motion the remaining time counts down by
    // the slowed dt, while the world also advances by dt * slowBy.
    var dt = dtIn
    if (slowLeft > 0f){
      slowLeft -= dt
      dt *= slowBy
    }
    clock += dt
    if (boxesStale){
      // Solids other than boxes and models collide as a square of half-size radius.
      boxes = ents.values.filter{it.body == 2 && it.solid && !it.hide}.map{
        if (it.kind == "box" || it.kind == "model")
          Physics3.Box(it.x, it.z, it.w / 2f, it.d / 2f, it.y, it.y + it.h)
        else
          Physics3.Box(it.x, it.z, it.radius, it.radius, it.y, it.y + it.tall)
      }
      boxesStale = false
    }
    // Player input runs before the entity updates, so the controlled entity moves with this
    // frame's velocity.
    drive(dt)

    val doomed = ArrayList<String>()
    for (e in ents.values){
      e.clock += dt
      if (e.flash > 0f) e.flash -= dt
      if (e.ttl >= 0f){
        e.ttl -= dt
        // Expired entities are removed after the loop, with a gone event unless their id starts
        // with __.
        if (e.ttl <= 0f){
          doomed.add(e.id)
          continue
        }
      }
      if (e.gLeft > 0f){
        // The slide covers dt / gLeft of the remaining gap; on the last frame k is 1 and it lands
        // exactly.
        val k = (dt / e.gLeft).coerceIn(0f, 1f)
        e.x += (e.gx - e.x) * k
        e.y += (e.gy - e.y) * k
        e.z += (e.gz - e.z) * k
        e.gLeft -= dt
      }
      if (e.spin != 0f){
        e.yaw += e.spin * dt
      }
      // Armed chasers run soldier(); the others run hunt().
      e.chase?.let{
        if (it.gun != null) soldier(e, it, dt)
        else hunt(e, it, dt)
      }
      // Kinematic bodies move by their velocity, without collision or gravity.
      if (e.body == 3){
        e.x += e.vx * dt
        e.y += e.vy * dt
        e.z += e.vz * dt
      }
      if (e.body == 1) move(e, dt)

      // Above 0.2 (speed squared) an entity walks. It runs when its chaser's run speed exceeds its
      // walk speed, it moves over about 1.3 times walk speed, and its anim has "run".
      val speed2 = e.vx * e.vx + e.vz * e.vz
      val chase = e.chase
      val hurry = chase != null && chase.run > chase.speed &&
        speed2 > chase.speed * chase.speed * 1.7f
      e.auto =
        if (speed2 > 0.2f)
          if (hurry)
            if (e.anim != null && e.anim!!.containsKey("run")) "run" else "walk"
          else "walk"
        else "idle"
      // stateT times the explicit state for one-shot animations and rig clips.
      if (e.state.isNotEmpty()) e.stateT += dt
    }
    for (id in doomed){
      ents.remove(id)
      if (!id.startsWith("__")) event("gone", id, null, null)
    }
    // Entities created during the loop join now, when it is done.
    for (e in born) ents[e.id] = e
    born.clear()
    // Contacts come after movement, and doors after contacts.
    touches()
    for (d in doors) door(d, dt)
    if (combatTrack.isNotEmpty()){
      // Combat music turns on while any living chaser sees its target.
      val seeing = ents.values.any{
        val chase = it.chase
        chase != null && chase.seeing &&
          it.state != "die" && it.state != "dead"
      }
      if (seeing) quietFor = 0f else quietFor += dt
      // It stays on until 5 s pass without any sighting.
      val now = seeing || (fighting && quietFor < 5f)
      if (now != fighting){
        fighting = now
        val track = if (now) combatTrack else calmTrack
        val vol = musicVol
        // Posted because the HUD is driven from the main thread.
        main.post{
          hud.music(JSONObject().put("track", track).put("volume", vol).toString())
        }
      }
    }
    val iter = sparks.iterator()
    while (iter.hasNext()){
      val s = iter.next()
      s.life -= dt
      if (s.life <= 0f){ iter.remove(); continue }
      s.vy -= gravity * s.gravity * dt
      s.x += s.vx * dt
      s.y += s.vy * dt
      s.z += s.vz * dt
      // Particles bounce off a flat floor at y 0.02 only, keeping 30% of vertical and 60% of
      // horizontal speed.
      if (s.y < 0.02f){ s.y = 0.02f; s.vy = -s.vy * 0.3f; s.vx *= 0.6f; s.vz *= 0.6f }
    }
  }

  private fun drive(dt: Float){
    val me = ents[ctrlId] ?: return
    // A negative ay means forward, as with a screen stick pushed up; keys add to the stick.
    val st = if (ctrlStick.isNotEmpty()) hud.stick(ctrlStick) else ZERO2
    var ax = st[0]
    var ay = st[1]
    if (ctrlKeys[0].isNotEmpty() && hud.isHeld(ctrlKeys[0])) ay -= 1f
    if (ctrlKeys[1].isNotEmpty() && hud.isHeld(ctrlKeys[1])) ay += 1f
    if (ctrlKeys[2].isNotEmpty() && hud.isHeld(ctrlKeys[2])) ax -= 1f
    if (ctrlKeys[3].isNotEmpty() && hud.isHeld(ctrlKeys[3])) ax += 1f
    var turn = 0f
    if (ctrlKeys[4].isNotEmpty() && hud.isHeld(ctrlKeys[4])) turn -= 1f
    if (ctrlKeys[5].isNotEmpty() && hud.isHeld(ctrlKeys[5])) turn += 1f

    // The look pad's x turns and its y tilts.
    val look = if (ctrlLook.isNotEmpty()) hud.padTake(ctrlLook) else ZERO2
    // Holding run moves at 1.6 times speed.
    val speed = ctrlSpeed * (if (ctrlRun.isNotEmpty() && hud.isHeld(ctrlRun)) 1.6f else 1f)

    val third = ctrlType == "third"
    if (third){
      // Third-person control turns the camera, while first person turns the body. Turn keys give
      // 120 degrees per second.
      camYaw += look[0] * ctrlTurn + turn * 120f * dt
    } else {
      me.yaw += look[0] * ctrlTurn + turn * 120f * dt
    }
    lookPitch -= look[1] * ctrlTurn
    lookPitch = lookPitch.coerceIn(-70f, 70f)
    lastTurn += look[0] * ctrlTurn + turn * 120f * dt
    lastTilt += look[1] * ctrlTurn

    val k = Math.toRadians(if (third) camYaw.toDouble() else me.yaw.toDouble())
    val fwX = sin(k).toFloat()
    val fwZ = -cos(k).toFloat()
    val rtX = -fwZ
    val rtZ = fwX
    // Wish velocity on the ground from the right and forward axes of the chosen yaw: yaw 90 with
    // forward held gives (speed, 0).
    val wishX = (rtX * ax + fwX * -ay) * speed
    val wishZ = (rtZ * ax + fwZ * -ay) * speed
    // Velocity eases toward the wish at 12 per second, fully on frames of 1/12 s or more.
    val accel = (12f * dt).coerceAtMost(1f)
    me.vx += (wishX - me.vx) * accel
    me.vz += (wishZ - me.vz) * accel
    if (third && wishX * wishX + wishZ * wishZ > 0.3f){
      // In third person the body turns toward where it walks at 540 degrees per second.
      me.yaw = Physics3.turnToward(me.yaw,
        Physics3.yawTo(0f, 0f, wishX, wishZ), 540f * dt)
    }

    if (ctrlJump.isNotEmpty() && hud.isHeld(ctrlJump) && me.ground){
      // Jump speed is computed from the jump height and the body's gravity, floored at 5% of world
      // gravity.
      me.vy = Physics3.jumpSpeed(ctrlJumpHeight,
        gravity * me.gravity.coerceAtLeast(0.05f))
      me.ground = false
      hud.beep("jump")
    }

    if (me.ground){
      val moving = sqrt(me.vx * me.vx + me.vz * me.vz)
      // A step sound plays each time bobPhase * 2.2 crosses a multiple of pi, while moving faster
      // than 0.8.
      val ticks = floor(bobPhase * 2.2f / PI)
      bobPhase += moving * dt * 1.6f
      if (moving > 0.8f && floor(bobPhase * 2.2f / PI) != ticks)
        hud.effect("step", 0.35f, 0f)
    }
  }

  /**
   * Looks from a fixed 1.45 height, for cover tests from tile centres.
   */
  private fun seesFrom(x: Float, z: Float, t: Ent, range: Float): Boolean =
    Physics3.sees(grid, x, 1.45f, z, t.x, t.y + t.tall * 0.6f, t.z, range)

  private fun cellX(i: Int) = (i + 0.5f) * grid.cell

  private fun cellZ(j: Int) = (j + 0.5f) * grid.cell

  /**
   * True within 2.2 m of a living entity whose tag contains barrel, explosive or hazard.
   */
  private fun hazardNear(x: Float, z: Float): Boolean{
    if (ents.isEmpty()) return false
    for (e in ents.values){
      if (!(e.tag.contains("barrel") || e.tag.contains("explosive") ||
            e.tag.contains("hazard")))
        continue
      if (e.state == "die" || e.state == "dead") continue
      if (hypot((e.x - x).toDouble(), (e.z - z).toDouble()) < 2.2) return true
    }
    return false
  }

  /**
   * Searches the 9 x 9 tiles around e for a spot the target cannot see, with a neighbouring tile
   * that sees it (the peek point). Spots within 3 m of the target or near a hazard are skipped.
   * Returns [coverX, coverZ, peekX, peekZ] with the lowest score, or null.
   */
  private fun findCover(e: Ent, t: Ent, keep: Float): FloatArray?{
    if (!hasMap) return null
    val fx = (e.x / grid.cell).toInt()
    val fz = (e.z / grid.cell).toInt()
    var best: FloatArray? = null
    var bestScore = Float.MAX_VALUE
    for (dz in -4..4) for (dx in -4..4){
      val gx = fx + dx; val gz = fz + dz
      if (grid.blocked(gx, gz)) continue
      val hx = cellX(gx); val hz = cellZ(gz)
      if (seesFrom(hx, hz, t, 60f)) continue
      var bx = Float.NaN; var bz = Float.NaN
      for ((sx, sz) in arrayOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)){
        if (grid.blocked(gx + sx, gz + sz)) continue
        val px = cellX(gx + sx); val pz = cellZ(gz + sz)
        if (seesFrom(px, pz, t, 40f)){ bx = px; bz = pz; break }
      }
      if (bx.isNaN()) continue
      if (hazardNear(hx, hz)) continue
      val myDist = hypot(hx - e.x, hz - e.z)
      val toPlayer = hypot(hx - t.x, hz - t.z)
      if (toPlayer < 3f) continue
      // With the spot 4 m from e, 10 m from the target and keep 8, the score is 4 + 0.6 * 2 = 5.2.
      val score = myDist + abs(toPlayer - keep) * 0.6f
      if (score < bestScore){ bestScore = score; best = floatArrayOf(hx, hz, bx, bz) }
    }
    return best
  }

  /**
   * Returns a velocity toward the next path waypoint, replanning every 0.4 s or when none is set.
   * No path gives zero, and within 0.25 m of the waypoint it stands until the next replan.
   */
  private fun steer(e: Ent, c: Chase, tx: Float, tz: Float, speed: Float, dt: Float): FloatArray{
    c.wayIn -= dt
    if (c.wayIn <= 0f || c.wayX.isNaN()){
      c.wayIn = 0.4f
      val next = if (hasMap) Physics3.pathStep(grid, e.x, e.z, tx, tz, 3000)
                 else floatArrayOf(tx, tz)
      if (next == null) c.wayX = Float.NaN else { c.wayX = next[0]; c.wayZ = next[1] }
    }
    if (c.wayX.isNaN()) return floatArrayOf(0f, 0f)
    val dx = c.wayX - e.x
    val dz = c.wayZ - e.z
    val dist = hypot(dx, dz)
    if (dist > 0.25f) return floatArrayOf(dx / dist * speed, dz / dist * speed)
    return floatArrayOf(0f, 0f)
  }

  /**
   * Switches to an animation the entity actually has, or to fallback; otherwise state is left
   * alone. The timer restarts only on a change.
   */
  private fun pose(e: Ent, name: String, fallback: String = ""){
    val anim = e.anim ?: return
    val pick = when {
      anim.containsKey(name) -> name
      fallback.isNotEmpty() && anim.containsKey(fallback) -> fallback
      else -> return
    }
    if (e.state != pick){ e.state = pick; e.stateT = 0f }
  }

    private fun fireAt(e: Ent, c: Chase, g: Gun, t: Ent, dist: Float, spreadK: Float) {
        // Shoots from 72% of the shooter's height at 62% of the target's.
        val ox = e.x; val oy = e.y + e.tall * 0.72f; val oz = e.z
        val ty = t.y + t.tall * 0.62f
        // spread grows with stress, target speed and distance; it tightens as kills mount
        val skill = (c.stress + 2.4f + 2.0f * Math.hypot(t.vx.toDouble(), t.vz.toDouble()).div(4.5).toFloat().coerceIn(0f,1f) + dist / 8f)
        // Each player kill cuts 3%, down to 70% after 10 kills.
        val volley = (1f - (killsNear + killsFar) * 0.03f).coerceIn(0.70f, 1.0f)
        // the opening shot of a burst right after a mode change scatters wider
        val drama = if (c.modeT < 1.5f && c.burstLeft >= g.burst.minus(1)) 1.8f else 1.0f
        // Spread 3.5 with skill 5.9 already gives about 20.7 before the other factors.
        val spread = g.spread * spreadK * drama * skill * volley
        val yaw = Physics3.yawTo(ox, oz, t.x, t.z) + (Math.random().toFloat() - 0.5f) * spread
        val pitch = Math.toDegrees(Math.atan2((ty - oy).toDouble(), dist.toDouble())).toFloat() + (Math.random().toFloat() - 0.5f) * spread * 0.6f
        val d = Physics3.direction(yaw, pitch)
        val targetBox = floatArrayOf(t.x, t.z, t.y, t.radius, t.tall)
        // The ray tests only the target, out to 2 m past the gun's range.
        val hit = Physics3.ray(grid, ox, oy, oz, d[0], d[1], d[2], g.range + 2f, targetBox)

        var mf = ents["__mf_${e.id}"]
        // Created into born, because this runs inside step()'s loop over ents.
        if (mf == null) { mf = Ent("__mf_${e.id}"); born.add(mf) }
        mf.hide = false; mf.shadow = false; mf.kind = "none"; mf.h = 0f
        mf.x = ox + d[0] * 0.6f; mf.y = oy; mf.z = oz + d[2] * 0.6f
        mf.light = lightOf(JSONObject().put("color", "#ffc070").put("power", 4).put("range", 7))
        mf.ttl = 0.06f; mf.fade = true
        sparkle(mf.x, mf.y, mf.z, 4, "#ffe0a0")
        noiseAt("shoot", ox, oz, 0.85f)

        // A hit only queues a shot event here; soldier() applies the gun's damage to anything but
        // the player.
        if (hit.kind == 4) {
            val part = if ((hit.y - t.y) / t.tall > 0.8f) "head" else "body"
            events.add(JSONObject().put("t", "shot").put("a", e.id).put("b", t.id).put("dist", dist.toDouble()).put("part", part).toString())
            if (t.id == ctrlId) { wKickV += 5.0f; wTwist += if (Math.random()<0.5) 1.2f else -1.2f; painFrom(ox, oz) }
        } else {
            sparkle(hit.x - d[0]*0.08f, hit.y - d[1]*0.08f, hit.z - d[2]*0.08f, 5, "#ffc860")
            // player close-miss reaction: the round passed within 1.6 of the player
            val trel = t.x - ox; val trel2 = t.z - oz
            val along = trel*d[0] + trel2*d[2]
            // along is the target's distance along the shot; beyond the hit point plus 0.5 the
            // round had stopped.
            if (along > 0 && along < hit.dist + 0.5f) {
                val px = ox + d[0]*along - t.x; val pz = oz + d[2]*along - t.z
                if (px*px + pz*pz < 1.6f*1.6f && t.id == ctrlId) { hud.effect("whizz", 0.7f, 0f); shakeLeft = Math.max(shakeLeft, 0.06f) }
            }
        }
    }

    // firing-line rule: count teammates on the same target that are nearer to it and already
    // within their striking range
    private fun strikersAhead(e: Ent, c: Chase, t: Ent, dist: Float): Int {
        // Chasers with keep set never count, since they hold their distance.
        var ahead = 0
        for (other in ents.values) {
            if (other === e || other.state == "die" || other.state == "dead") continue
            val oc = other.chase ?: continue
            if (oc.target != c.target || oc.keep > 0f) continue
            val od = Math.sqrt(((t.x - other.x) * (t.x - other.x) + (t.z - other.z) * (t.z - other.z)).toDouble()).toFloat()
            if (od < dist && od <= oc.range + 0.4f) ahead++
        }
        return ahead
    }

    private fun hunt(e: Ent, c: Chase, dt: Float) {
        val t = ents[c.target]
        // A missing target or a dying hunter stops it.
        if (t == null || e.state == "die" || e.state == "dead") { e.vx = 0f; e.vz = 0f; return }
        val dx = t.x - e.x; val dz = t.z - e.z
        val dist = Math.sqrt((dx * dx + dz * dz).toDouble()).toFloat()
        // Sight needs both distance within c.sight and a clear line from 85% of its height to 60%
        // of the target's.
        val seen = dist <= c.sight &&
                Physics3.sees(grid, e.x, e.y + e.tall * 0.85f, e.z, t.x, t.y + t.tall * 0.6f, t.z, c.sight)
        if (seen != c.seeing) {
            c.seeing = seen; event(if (seen) "see" else "lost", e.id, t.id, null)
            // first sighting → alert bark
            if (seen && !c.alerted) { c.alerted = true; e.voice?.get("alert")?.let { noiseAt(it, e.x, e.z) } }
        }
        if (seen) { c.lastX = t.x; c.lastZ = t.z }
        if (dist > c.range + 0.5f) c.near = false   // far enough → stop standing, chase again

        c.wait -= dt

        var vx = 0f; var vz = 0f
        var spd = if (c.run > c.speed && dist > 8f) c.run else c.speed  // run only when far

        // Below the retreat fraction of health and within 60% of sight, it backs straight away.
        val hurtenough = e.hpMax > 0 && e.hp / e.hpMax < c.retreat
        if (seen && hurtenough && dist < c.sight * 0.6f) {
            vx = -dx / dist * c.speed; vz = -dz / dist * c.speed
        } else if (seen && c.keep == 0f && dist <= c.range + 2.5f && strikersAhead(e, c, t, dist) >= MAX_STRIKERS) {
            // enough teammates already strike: hold a spot beside the line instead of stacking in it
            val slot = Math.min(Math.max((dist - (c.range + 1.6f)) / 1.2f, -1f), 1f) * c.speed   // keep shoulder-width back (close the gap if too far)
            // With range 1.5, slot = clamp((dist - 3.1) / 1.2, -1, 1) * speed: at distance 4 it
            // closes in at 0.75 speed, plus a sideways drift at 0.45 speed.
            val side = if ((e.id.hashCode() and 1) == 0) 1f else -1f
            vx = -dz / dist * side * c.speed * 0.45f + dx / dist * slot
            vz =  dx / dist * side * c.speed * 0.45f + dz / dist * slot
            c.near = false
        } else if (seen && dist <= Math.max(c.range, c.keep)) {
            // in reach: stand (or back off when inside the kept distance) and strike on the clock
            if (c.keep > 0f && dist < c.keep * 0.7f) { vx = -dx / dist * c.speed * 0.6f; vz = -dz / dist * c.speed * 0.6f }
            // On first entering range it waits at least 0.5 s before the first strike.
            if (dist <= c.range && !c.near) { c.near = true; c.wait = Math.max(c.wait, 0.5f) }
            if (dist <= c.range && c.wait <= 0f) {
                c.wait = c.every
                // The reach event is the strike; the listener decides what it does.
                events.add(JSONObject().put("t", "reach").put("a", e.id).put("b", t.id).put("dist", dist.toDouble()).toString())
                if (dbg and 0x80 != 0) Log.i(TAG, "reach ${e.id} d ${dist}")
                e.voice?.get("attack")?.let { noiseAt(it, e.x, e.z) }
                if (t.id == ctrlId) { wKickV += 7.0f; wTwist += if (Math.random()<0.5) 1.8f else -1.8f; shakeLeft = Math.max(shakeLeft, 0.15f); painFrom(e.x, e.z) }
            }
        } else if (seen) {
            vx = spd * (dx / dist); vz = spd * (dz / dist)
        } else if (!c.lastX.isNaN()) {
            // route-follow to the last-seen spot, rebuilding the next waypoint every 0.4 s
            c.wayIn -= dt
            if (c.wayIn <= 0f || c.wayX.isNaN()) {
                c.wayIn = 0.4f
                val w: FloatArray? = if (hasMap) Physics3.pathStep(grid, e.x, e.z, c.lastX, c.lastZ, 3000) else floatArrayOf(c.lastX, c.lastZ)
                // With no route, the last-seen spot is forgotten.
                if (w == null) { c.lastX = Float.NaN; c.wayX = Float.NaN } else { c.wayX = w[0]; c.wayZ = w[1] }
            }
            if (!c.wayX.isNaN()) {
                val ddx = c.wayX - e.x; val ddz = c.wayZ - e.z
                val dd = Math.sqrt((ddx * ddx + ddz * ddz).toDouble()).toFloat()
                if (dd > 0.3f) { vx = spd * (ddx / dd); vz = spd * (ddz / dd) }
                val foot = (c.lastX - e.x) * (c.lastX - e.x) + (c.lastZ - e.z) * (c.lastZ - e.z)
                if (foot < 0.5f) { c.lastX = Float.NaN; c.wayX = Float.NaN }   // reached the spot, nothing there
            }
            // else: no route → stand rather than press a wall
        }

        // Velocity eases toward the wish at 8 per second.
        val ease = (dt * 8f).coerceAtMost(1f)
        e.vx += (vx - e.vx) * ease
        e.vz += (vz - e.vz) * ease

        // turn toward the target while it is seen, else toward the next waypoint
        val px = if (seen) t.x else if (!c.wayX.isNaN()) c.wayX else Float.NaN
        val pz = if (seen) t.z else c.wayZ
        if (!px.isNaN()) e.yaw = Physics3.turnToward(e.yaw, Physics3.yawTo(e.x, e.z, px, pz), 360f * dt)

        val moving = Math.sqrt((e.vx * e.vx + e.vz * e.vz).toDouble()).toFloat()
        if (moving > 0.5f) {
            // A step sound plays about every 1.1 m: stepIn 0.55 drains at half the distance moved.
            e.stepIn -= moving * dt / 2f
            if (e.stepIn <= 0f) { e.stepIn = 0.55f; e.voice?.get("step")?.let { noiseAt(it, e.x, e.z, 0.6f) } }
        }
    }

    // an armed chaser: it sees like hunt, plans again every `think` seconds (at once when hit)
    // between rushing in, holding its distance, hiding in cover and peeking out, flanking a
    // player who camps where he killed before, and retreating when hurt; it fires bursts,
    // rests between them and reloads an empty magazine
    private fun soldier(e: Ent, c: Chase, dt: Float) {
        val g = c.gun ?: return
        val t = ents[c.target]
        if (t == null || e.state == "die" || e.state == "dead") { e.vx = 0f; e.vz = 0f; return }
        val dx = t.x - e.x; val dz = t.z - e.z
        val dist = Math.sqrt((dx * dx + dz * dz).toDouble()).toFloat().coerceAtLeast(0.01f)
        val seen = dist <= c.sight &&
                Physics3.sees(grid, e.x, e.y + e.tall * 0.85f, e.z, t.x, t.y + t.tall * 0.6f, t.z, c.sight)
        if (seen != c.seeing) {
            c.seeing = seen; event(if (seen) "see" else "lost", e.id, t.id, null)
            if (seen && !c.alerted) { c.alerted = true; e.voice?.get("alert")?.let { noiseAt(it, e.x, e.z) } }
        }
        if (seen) { c.lastX = t.x; c.lastZ = t.z }
        // The aim timer resets whenever sight is lost.
        c.aimT = if (seen) c.aimT + dt else 0f
        c.modeT += dt; c.think -= dt; c.shotIn -= dt; c.wait -= dt; c.staggerT -= dt
        // Stress fades at 0.05 per second.
        c.stress = (c.stress - 0.05f * dt).coerceAtLeast(0f)
        // The preferred distance is keep, else 60% of gun range (9.6 m for range 16).
        val hold = if (c.keep > 0f) c.keep else g.range * 0.6f

        if (c.think <= 0f) {
            // It replans every 0.6..1.2 s.
            c.think = 0.6f + Math.random().toFloat() * 0.6f
            // cover the target can see, or whose peek point no longer sees it or is past the gun's
            // range, is dropped (it then holds or rushes in); damage() drops it too
            if (!c.coverX.isNaN() && (seesFrom(c.coverX, c.coverZ, t, 60f) || !seesFrom(c.peekX, c.peekZ, t, 40f))) c.coverX = Float.NaN
            if (c.coverX.isNaN() && c.alerted) findCover(e, t, hold)?.let { c.coverX = it[0]; c.coverZ = it[1]; c.peekX = it[2]; c.peekZ = it[3] }
            if (hypot(c.peekX - t.x, c.peekZ - t.z) > g.range) c.coverX = Float.NaN
            // the squad on this target, nearest first: the nearest holds the front, the others
            // flank to its sides when the target stands where it killed before
            val squad = ents.values.filter { it.chase?.gun != null && it.chase?.target == c.target && it.state != "die" && it.state != "dead" }
                .sortedWith(SoldierDistanceComparator(t).then(SoldierIdComparator()))
            // two mates shoulder to shoulder on the same side: the later id takes the other side
            squad.filter { it !== e }.minWithOrNull(FrameDistanceComparator(e))?.let { m ->
                if (m.chase?.side == c.side && hypot(m.x - e.x, m.z - e.z) < 1.5f && SoldierIdComparator().compare(e, m) > 0) c.side = -c.side
            }
            // The squad includes e itself, so it is never empty here.
            val lead = squad.first()
            val lx = t.x - lead.x; val lz = t.z - lead.z; val ld = hypot(lx, lz).coerceAtLeast(0.01f)
            // The flank point lies 5 m from the target, across the line from the lead to the
            // target, on this soldier's side.
            c.flankX = t.x - lz / ld * c.side * 5f; c.flankZ = t.z + lx / ld * c.side * 5f
            // It flanks only when it is not the lead, a remembered kill spot lies within 4 m of
            // the target, and the point is over 1.5 m away, clear of hazards and not inside a
            // wall.
            val flank = lead !== e && camps.any { hypot(it[0] - t.x, it[1] - t.z) < 4f } && hypot(c.flankX - e.x, c.flankZ - e.z) > 1.5f &&
                    !hazardNear(c.flankX, c.flankZ) && !(hasMap && grid.blocked(grid.cellOf(c.flankX), grid.cellOf(c.flankZ)))
            val strikers = strikersAhead(e, c, t, dist)
            // The first match wins, so an unalerted soldier always seeks, even when hurt.
            val mode = when {
                !c.alerted -> "seek"
                e.hpMax > 0f && e.hp / e.hpMax < c.retreat -> "retreat"
                flank -> "flank"
                // Cover needs a cover spot plus keep, high stress, a reload, or enough strikers
                // ahead.
                !c.coverX.isNaN() && (c.keep > 0f || c.stress > 0.5f || g.reloading > 0f || strikers >= MAX_STRIKERS) -> "cover"
                seen && c.keep == 0f && strikers < MAX_STRIKERS -> "rush"
                seen -> "hold"
                else -> "seek"
            }
            // A mode change resets modeT, used for the first-burst scatter, and the waypoint.
            if (mode != c.mode) { c.mode = mode; c.modeT = 0f; c.wayX = Float.NaN }
        }

        // It runs when far, flanking or retreating.
        val spd = if (c.run > c.speed && (dist > 8f || c.mode == "flank" || c.mode == "retreat")) c.run else c.speed
        val stop = floatArrayOf(0f, 0f)
        val v = when {
            // A staggered soldier stands still.
            c.staggerT > 0f -> stop
            c.mode == "retreat" -> if (!c.coverX.isNaN()) steer(e, c, c.coverX, c.coverZ, spd, dt)
                else if (seen) floatArrayOf(-dx / dist * spd, -dz / dist * spd) else stop
            c.mode == "flank" -> steer(e, c, c.flankX, c.flankZ, spd, dt)
            // hide while resting or reloading, step out to the peek point to fire
            c.mode == "cover" -> if (g.reloading <= 0f && c.wait <= 0f) steer(e, c, c.peekX, c.peekZ, c.speed, dt)
                else steer(e, c, c.coverX, c.coverZ, spd, dt)
            c.mode == "rush" -> if (dist > c.range) steer(e, c, c.lastX, c.lastZ, spd, dt) else stop
            // Hold approaches beyond hold + 1, backs off inside 70%, and otherwise strafes at 40%
            // speed. With hold 9.6 it approaches past 10.6 and backs off under 6.72.
            c.mode == "hold" -> if (dist > hold + 1f) steer(e, c, c.lastX, c.lastZ, spd, dt)
                else if (dist < hold * 0.7f) floatArrayOf(-dx / dist * c.speed, -dz / dist * c.speed)
                else floatArrayOf(-dz / dist * c.side * c.speed * 0.4f, dx / dist * c.side * c.speed * 0.4f)
            c.lastX.isNaN() -> stop
            // seek the last-seen spot; nothing there drops it
            hypot(c.lastX - e.x, c.lastZ - e.z) < 0.7f -> { c.lastX = Float.NaN; stop }
            else -> steer(e, c, c.lastX, c.lastZ, spd, dt)
        }
        val ease = (dt * 8f).coerceAtMost(1f)
        e.vx += (v[0] - e.vx) * ease
        e.vz += (v[1] - e.vz) * ease
        val moving = Math.sqrt((e.vx * e.vx + e.vz * e.vz).toDouble()).toFloat()

        // The magazine refills only when the reload timer runs out.
        if (g.reloading > 0f) {
            g.reloading -= dt
            if (g.reloading <= 0f) g.ammo = g.mag
        } else if (seen && c.staggerT <= 0f && dist <= g.range && c.aimT >= 0.3f + c.stress * 0.4f && c.shotIn <= 0f) {
            // a burst starts after the rest; the first shot of it counts down from g.burst
            if (c.burstLeft <= 0 && c.wait <= 0f) c.burstLeft = g.burst
            if (c.burstLeft > 0) {
                // Each shot spends ammo and waits g.every; a 3-shot burst at 0.16 s takes 0.32 s
                // before the rest.
                c.burstLeft--; g.ammo--; c.shotIn = g.every
                val was = events.size
                // Moving faster than 1 widens its spread by half.
                fireAt(e, c, g, t, dist, if (moving > 1f) 1.5f else 1f)
                // the listener takes the player's hits from the "shot" event; anything else with
                // health takes the gun's damage here
                if (events.size > was && t.id != ctrlId && (t.hpMax > 0f || t.hp > 0f))
                    damage(JSONObject().put("id", t.id).put("amount", g.damage.toDouble()).put("from", e.id).toString())
                pose(e, "shoot", "attack")
                // Rest after a burst grows with stress: rest 1.3 at stress 0.5 waits 1.95 s.
                if (c.burstLeft == 0) c.wait = g.rest * (1f + c.stress)
                // An empty magazine starts a reload and ends the burst.
                if (g.ammo <= 0) { g.reloading = g.reload; c.burstLeft = 0; pose(e, "reload"); noiseAt("reload", e.x, e.z, 0.6f) }
            }
        }

        // turn toward the target while it is seen, else toward the next waypoint
        val px = if (seen) t.x else if (!c.wayX.isNaN()) c.wayX else Float.NaN
        val pz = if (seen) t.z else c.wayZ
        if (!px.isNaN()) e.yaw = Physics3.turnToward(e.yaw, Physics3.yawTo(e.x, e.z, px, pz), 360f * dt)
        if (moving > 0.5f) {
            e.stepIn -= moving * dt / 2f
            if (e.stepIn <= 0f) { e.stepIn = 0.55f; e.voice?.get("step")?.let { noiseAt(it, e.x, e.z, 0.6f) } }
        }
    }

    private fun move(e: Ent, dtAll: Float) {
        // substeps defeat tunneling: keep each step under 0.4 of a cell, at least 120 steps a
        // second, between 1 and 12 substeps per frame
        val worst = Math.max(Math.abs(e.vx), Math.max(Math.abs(e.vz), Math.abs(e.vy)))
        // vx 20 at dt 0.05 with cell 2 gives 20 * 0.05 / 0.8 = 1.25 and dt * 120 = 6, so 6
        // substeps.
        val steps = Math.ceil(Math.max((worst * dtAll / (grid.cell * 0.4f)).toDouble(), (dtAll * 120f).toDouble())).toInt().coerceIn(1, 12)
        val s = dtAll / steps
        for (i in 0 until steps) {
        // Gravity scales by the body's own factor, so gravity 0 floats.
        e.vy -= gravity * e.gravity * s
        var hitAny = false
        // The axes move separately, x then z, so a wall stops only the blocked axis and the body
        // slides along it.
        if (e.vx != 0f) {
            hitFlag[0] = false
            var want = if (hasMap) Physics3.slide(grid, e.x, e.z, e.radius, e.vx * s, true, hitFlag) else e.x + e.vx * s
            for (b in boxes) {
                val nx = Physics3.slideBox(b, e.x, e.z, e.y, e.tall, e.radius, want - e.x, true)
                // Boxes can only shorten the move, and any change counts as a hit.
                if (nx != want) hitFlag[0] = true; want = nx
            }
            // A hit reverses the axis speed and scales it by bounce; 0 stops that axis.
            if (hitFlag[0]) { hitAny = true; e.vx = -e.vx * e.bounce }
            e.x = want
        }
        if (e.vz != 0f) {
            hitFlag[0] = false
            var want = if (hasMap) Physics3.slide(grid, e.x, e.z, e.radius, e.vz * s, false, hitFlag) else e.z + e.vz * s
            for (b in boxes) {
                val nz = Physics3.slideBox(b, e.x, e.z, e.y, e.tall, e.radius, want - e.z, false)
                if (nz != want) hitFlag[0] = true; want = nz
            }
            if (hitFlag[0]) { hitAny = true; e.vz = -e.vz * e.bounce }
            e.z = want;
        }
        if (hitAny && e.report) {
            event("bump", e.id, null, "wall")
            // A reporting body without bounce skips its vertical move and the remaining substeps
            // after a wall hit.
            if (e.bounce == 0f) return
        }
        var ny = e.y + e.vy * s
        // The floor is the highest box top under the body within 0.35 of its feet, or ground
        // level.
        val floor = Physics3.floorAt(boxes, e.x, e.z, e.y, e.radius, 0.35f)
        // stop at the floor height under the body; a hard fall raises "land"
        if (ny <= floor) {
            // land fires on falls faster than 3 m/s.
            if (!e.ground && e.vy < -3f) event("land", e.id, null, null)
            if (e.report && !e.ground && e.vy < -0.5f) event("bump", e.id, null, "floor")
            // Only impacts faster than 1.5 bounce; slower ones stop, and the body is grounded.
            e.vy = if (e.bounce > 0f && e.vy < -1.5f) -e.vy * e.bounce else 0f
            e.ground = e.vy == 0f; ny = floor
        } else e.ground = false
        // a roof above stops the rise
        if (hasMap && e.vy > 0f && ny + e.tall > grid.height) {
            val cx = grid.cellOf(e.x); val cz = grid.cellOf(e.z)
            // Only open tiles inside the grid let a body rise past the wall height.
            if (!grid.inside(cx, cz) || !grid.open[grid.at(cx, cz)]) {
                ny = grid.height - e.tall; e.vy = 0f
                if (e.report) event("bump", e.id, null, "ceil")
            }
        }
        e.y = ny;
        // A body below -50 is pinned there with an out event.
        if (e.y < -50f) { event("out", e.id, null, null); e.vy = 0f; e.y = -50f; }
        }
    }

    // contacts this frame: a pair that starts touching raises a "touch" event (pairs are keyed
    // by id and remembered in touching); solid pairs are pushed apart
    private fun touches() {
        val now = HashSet<String>()
        // Pairs are found only from a dynamic body, so static or kinematic pairs never touch each
        // other.
        val live = ents.values.filter { (it.body != 0 || it.sensor) && !it.hide }
        for (a in live) if (a.body == 1) for (o in live) {
            if (a === o || (o.body == 1 && a.id.compareTo(o.id) > 0)) continue  // dynamic: each pair once
            // Vertical overlap is needed.
            if (a.y >= o.y + o.tall || o.y >= a.y + a.tall) continue
            val dx = o.x - a.x; val dz = o.z - a.z; val r = a.radius + o.radius
            if (dx * dx + dz * dz >= r * r) continue
            // The key is a's id, a NUL and o's id. With two dynamic bodies a is always the lower
            // id, so the key is stable.
            val k = a.id + "\u0000" + o.id; now.add(k)
            if (k !in touching && events.size < MAX_EVENTS) {
                events.add(JSONObject().put("t", "touch").put("a", a.id).put("b", o.id)
                    .put("tagA", a.tag).put("tagB", o.tag).toString())
            }
            // Only solid, non-sensor pairs separate, and static others are left to the box
            // collision in move().
            if (a.solid && o.solid && !a.sensor && !o.sensor && o.body != 2) {
                val dist = Math.sqrt((dx * dx + dz * dz).toDouble()).toFloat().coerceAtLeast(0.001f)
                // The overlap r - dist is split in half between two dynamic bodies; against a
                // kinematic one, a takes it all. Radii 0.4 + 0.4 at 0.6 apart move each by 0.1.
                val push = (r - dist) / dist * (if (o.body == 1) 0.5f else 1f)
                val apx = a.x - dx * push; val apz = a.z - dz * push
                // The push goes through the grid slide, so it does not shove a body into a wall.
                if (hasMap) { a.x = Physics3.slide(grid, a.x, a.z, a.radius, apx - a.x, true); a.z = Physics3.slide(grid, a.x, a.z, a.radius, apz - a.z, false) }
                else { a.x = apx; a.z = apz }
                if (o.body == 1) {
                    val opx = o.x + dx * push; val opz = o.z + dz * push
                    if (hasMap) { o.x = Physics3.slide(grid, o.x, o.z, o.radius, opx - o.x, true); o.z = Physics3.slide(grid, o.x, o.z, o.radius, opz - o.z, false) }
                    else { o.x = opx; o.z = opz }
                }
            }
        }
        touching = now
    }

    // A door stays held while the controlled entity is near it; a solid body in the doorway keeps it from closing.
    private fun door(d: Door, dt: Float) {
        val ent = ents[ctrlId]
        val cx = (d.i + 0.5f) * grid.cell
        val cz = (d.j + 0.5f) * grid.cell
        // Within 1.4 cells on both axes, the hold is refreshed to 2.5 s.
        d.hold = if (ent != null && abs(ent.x - cx) < grid.cell * 1.4f
            && abs(ent.z - cz) < grid.cell * 1.4f) 2.5f else d.hold - dt
        val held = d.hold > 0f
        // A dynamic body overlapping the doorway keeps it from closing.
        val blocked = !held && ents.values.any {
            it.body == 1
                && abs(it.x - cx) < grid.cell * 0.5f + it.radius
                && abs(it.z - cz) < grid.cell * 0.5f + it.radius
        }
        // It opens or closes at 1.8 per second, so a full swing takes about 0.56 s.
        d.open = (d.open + (if (!held && !blocked) -dt else dt) * 1.8f).coerceIn(0f, 1f)
        grid.door[grid.at(d.i, d.j)] = d.open
        // The event and sound fire on crossing 85% open, in either direction.
        val isOpen = d.open >= 0.85f
        if (isOpen != d.was) {
            d.was = isOpen
            events.add(JSONObject().put("t", "door").put("x", cx.toDouble()).put("z", cz.toDouble()).put("open", isOpen).toString())
            noiseAt("door", cx, cz, 0.8f)
        }
    }

    private fun event(t: String, a: String, b: String?, what: String?) {
        // Events past the cap are dropped for this frame.
        if (events.size >= MAX_EVENTS) return
        val obj = JSONObject().put("t", t).put("a", a)
        if (b != null) obj.put("b", b)
        if (what != null) obj.put("what", what)
        events.add(obj.toString())
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        // The GL thread is created once and reused across surfaces until detach.
        if (thread == null) {
            thread = HandlerThread("wheeel-world").apply { start() }
            gl = Handler(thread!!.looper)
        }
        gl?.post {
            try {
                open(st, w, h)
            } catch (e: Throwable) {
                Gl3.fail("open: $e")
                Log.e(TAG, "open", e)
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        // Runs on the GL thread; targets() rebuilds the render targets at the new size.
        gl?.post {
            viewW = max(1, w)
            viewH = max(1, h)
            targets()
        }
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        // Waits up to 500 ms for the GL thread to let go of the surface. Returning true tells the
        // TextureView to release the SurfaceTexture itself.
        val latch = CountDownLatch(1)
        val gl = gl ?: return true
        gl.post {
            try {
                if (surface != EGL14.EGL_NO_SURFACE) {
                    // The context stays alive, so GL objects survive for the next surface.
                    EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, eglContext)
                    EGL14.eglDestroySurface(eglDisplay, surface)
                    surface = EGL14.EGL_NO_SURFACE
                }
            } catch (e: Throwable) {
            }
            latch.countDown()
        }
        try {
            latch.await(500L, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
        }
        return true
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Becoming visible restarts the frame loop on the GL thread with dt reset; hiding only
        // lets doFrame stop re-posting.
        shown = visibility == View.VISIBLE
        if (shown) {
            gl?.post {
                lastNanos = 0L
                Choreographer.getInstance().removeFrameCallback(frameCall)
                Choreographer.getInstance().postFrameCallback(frameCall)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // EGL teardown runs on the GL thread, which then quits; the fields are cleared here at
        // once, so a new attach makes a fresh thread.
        val thread = thread ?: return
        gl?.post {
            try {
                if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                    if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, surface)
                    if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(eglDisplay, eglContext)
                }
            } catch (e: Throwable) {
            }
            surface = EGL14.EGL_NO_SURFACE
            eglContext = EGL14.EGL_NO_CONTEXT
            ready = false
            thread.quitSafely()
        }
        this.thread = null
        gl = null
    }

	/** Creates the GL context and surface, compiles the pipeline, and starts the frame loop. */
	private fun open( st : SurfaceTexture, w : Int, h : Int )
	{
		// The view size is floored at 1, so the aspect ratio never divides by zero.
		viewW = w.coerceAtLeast( 1 )
		viewH = h.coerceAtLeast( 1 )
		if( eglContext == EGL14.EGL_NO_CONTEXT )
		{
			eglDisplay = EGL14.eglGetDisplay( EGL14.EGL_DEFAULT_DISPLAY )
			val version = IntArray( 2 )
			// The EGL version is written into version but not checked; the config request below
			// needs ES 3.
			EGL14.eglInitialize( eglDisplay, version, 0, version, 1 )
			val configs = arrayOfNulls<EGLConfig>( 1 )
			val number = IntArray( 1 )
			// An RGBA 8-bit config that can render OpenGL ES 3; only the first match is taken.
			EGL14.eglChooseConfig( eglDisplay, intArrayOf(
				EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL15.EGL_OPENGL_ES3_BIT, EGL14.EGL_NONE ),
				0, configs, 0, 1, number, 0 )
			config = configs[ 0 ]
			if( config == null )
			{
				Gl3.fail( "this phone has no OpenGL ES 3" )
				return
			}
			eglContext = EGL14.eglCreateContext( eglDisplay, config, EGL14.EGL_NO_CONTEXT,
				intArrayOf( EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE ), 0 )
			// A fresh context owns none of the old context's GL objects: drop
			// their ids so everything is rebuilt against the new one.
			synchronized( lock )
			{
				for( chunk in chunks )
				{
					chunk.mesh = null
				}
				for( tex in textures.values )
				{
					tex.ids = null
				}
				// standIn and the cached meshes belonged to the old context, so they are
				// forgotten.
				standIn = 0
				meshes.clear()
				trash.clear()
			}
			sceneT = null
			q1 = null
			q2 = null
			ready = false
			if( eglContext == EGL14.EGL_NO_CONTEXT )
			{
				Gl3.fail( "no OpenGL ES 3 context" )
				return
			}
		}
		// A window surface is made for each new SurfaceTexture, against the kept context.
		surface = EGL14.eglCreateWindowSurface( eglDisplay, config, st, intArrayOf( EGL14.EGL_NONE ), 0 )
		if( surface == EGL14.EGL_NO_SURFACE )
		{
			Gl3.fail( "no drawing surface: " + EGL14.eglGetError() )
			return
		}
		EGL14.eglMakeCurrent( eglDisplay, surface, surface, eglContext )
		// With swap interval 0, eglSwapBuffers doesn't wait for vsync; the Choreographer paces the
		// frames.
		EGL14.eglSwapInterval( eglDisplay, 0 )
		// Programs, targets and built-in meshes are built once per context.
		if( !ready )
		{
			val ext = GLES30.glGetString( GLES30.GL_EXTENSIONS ).orEmpty()
			// Half-float rendering needs either extension.
			halfFloat = "EXT_color_buffer_half_float" in ext || "EXT_color_buffer_float" in ext
			// Lit surfaces: hemisphere ambient, up to eight point lights and the
			// sun per vertex; shadow lookup, glint and fog per fragment.
			lit = Gl3.Program(
				Gl3.LIT_VS,
				Gl3.LIT_FS, "lit" )
			// positions only, filling the shadow map through a cheap program.
			depth = Gl3.Program(
				Gl3.DEPTH_VS,
				Gl3.DEPTH_FS, "depth" )
			spark = Gl3.Program(
				Gl3.SPARK_VS,
				Gl3.SPARK_FS, "spark" )
			// the sky: one full-screen triangle, a gradient or an equirectangular texture.
			sky = Gl3.Program(
				Gl3.SKY_VS,
				Gl3.SKY_FS, "sky" )
			// bloom: bright-pass at quarter resolution, two separable blurs, and
			// one combine that tone-maps.
			bright = Gl3.Program(
				Gl3.QUAD_VS,
				Gl3.BRIGHT_FS, "bright" )
			blur = Gl3.Program(
				Gl3.QUAD_VS,
				Gl3.BLUR_FS, "blur" )
			last = Gl3.Program(
				Gl3.QUAD_VS,
				Gl3.FINAL_FS, "final" )
			shadowMap = Gl3.ShadowMap( 1024 )
			// 11 floats per lit vertex and 9 per particle vertex, matching bucket.put and drawDot.
			batch = Gl3.Mesh( 11, Gl3.LIT, dynamic = true )
			sparkMesh = Gl3.Mesh( 9, Gl3.SPARK, dynamic = true )
			// A white texture for untextured objects to sample.
			white = Gl3.texture(
				android.graphics.Bitmap.createBitmap( intArrayOf( -1, -1, -1, -1 ), 2, 2,
					android.graphics.Bitmap.Config.ARGB_8888 ), repeat = true )
			synchronized( lock )
			{
				// These names match the Ent kinds that solid() draws directly.
				meshData[ "box" ] = Gl3.box()
				meshData[ "plane" ] = Gl3.plane()
				meshData[ "sphere" ] = Gl3.sphere()
				meshData[ "cylinder" ] = Gl3.cylinder()
			}
			Log.i( TAG, "open ${viewW}x$viewH halfFloat=$halfFloat ${GLES30.glGetString( GLES30.GL_RENDERER )}" )
			ready = true
		}
		targets()
		lastNanos = 0L
		// Restart the frame loop; removing first keeps a single callback pending.
		Choreographer.getInstance().removeFrameCallback( frameCall )
		Choreographer.getInstance().postFrameCallback( frameCall )
	}

	/** (Re)creates the render targets: the scene, and two quarter-size buffers
	 *  for bloom. Falls back to 8-bit color when a half-float scene target fails. */
	private fun targets()
	{
		if( !ready || surface == EGL14.EGL_NO_SURFACE ) return
		sceneT?.free(); q1?.free(); q2?.free()
		// At scale 0.6 on 1080 x 2400, the scene is 648 x 1440 and the bloom targets 162 x 360.
		val w = ( viewW * scale ).toInt().coerceAtLeast( 16 )
		val h = ( viewH * scale ).toInt().coerceAtLeast( 16 )
		var scene = Gl3.Target( w, h, halfFloat, depth = true )
		if( !scene.ok && halfFloat )
		{
			scene.free()
			halfFloat = false
			scene = Gl3.Target( w, h, false, depth = true )
		}
		sceneT = scene
		q1 = Gl3.Target( (w / 4).coerceAtLeast( 8 ), (h / 4).coerceAtLeast( 8 ), halfFloat, depth = false )
		q2 = Gl3.Target( (w / 4).coerceAtLeast( 8 ), (h / 4).coerceAtLeast( 8 ), halfFloat, depth = false )
	}

    private fun frame(t: Long) {
        // dt is in seconds between vsync times; the first frame after a reset gets 0 and only
        // draws.
        val dt = if (lastNanos == 0L) 0f else (t - lastNanos) / 1_000_000_000f
        lastNanos = t
        if (!ready || surface == EGL14.EGL_NO_SURFACE) return
        if (dt > 0f) {
            fpsAcc += dt; fpsN++
            if (fpsN >= 30) {
                // Every 30 frames: reread the debug flags, update the fps figure and adapt the
                // resolution.
                val prev = dbg
                dbg = try {
                    (Class.forName("android.os.SystemProperties")
                        .getMethod("get", String::class.java)
                        .invoke(null, "debug.wheeel.world") as String).toIntOrNull() ?: 0
                } catch (_: Throwable) { 0 }
                // Bit 8 turns half-float targets off, and changing it rebuilds them.
                if (((dbg xor prev) and 8) != 0) { halfFloat = (dbg and 8) == 0; targets() }
                // Bits 0x20 and 0x40 pin the scale at 1 or 0.5 and stop adaptation.
                if ((dbg and 0x60) != 0) {
                    val want = if ((dbg and 0x20) != 0) 1f else 0.5f
                    if (scale != want) { scale = want; targets() }
                    slowFrames = 0; fastFrames = 0
                }
                val avg = fpsAcc / fpsN
                statFps = 1f / avg
                fpsAcc = 0f; fpsN = 0
                if ((dbg and 128) != 0) {
                    val pc = ents[ctrlId]
                    if (pc != null) Log.i(TAG, "at ${pc.x} ${pc.z} yaw ${((pc.yaw % 360f) + 360f) % 360f} running $running")
                }
                if ((dbg and 128) != 0) {
                    val pc = ents[ctrlId]
                    if (pc != null) {
                        val fs = ents.values.filter { it.chase?.seeing == true }
                            .sortedBy { (it.x - pc.x) * (it.x - pc.x) + (it.z - pc.z) * (it.z - pc.z) }
                        Log.i(TAG, "foes ${fs.size}" + fs.take(3).joinToString("") { " ${it.id} ${it.x} ${it.z}" })
                    }
                }
                logEvery++
                if (logEvery >= 10) {
                    logEvery = 0
                    Log.i(TAG, "fps ${Math.round(statFps)} scale $scale draws $statDraws tris ${statTris} things ${ents.size} lights ${statLights} drawMs ${msDraw / max(1, msN)} swapMs ${msSwap / max(1, msN)}")
                    msDraw = 0f; msSwap = 0f; msN = 0
                }
                // An average over 24 ms (below about 42 fps) counts as slow, under 17.5 ms (above
                // about 57 fps) as fast.
                if (avg > 0.024f) { slowFrames++; fastFrames = 0 }
                else if (avg < 0.0175f) { fastFrames++; slowFrames = 0 }
                else { slowFrames = 0; fastFrames = 0 }
                if ((dbg and 96) == 0) {
                    // Two slow windows in a row drop the scale by 0.1, down to 0.6; eight fast
                    // ones raise it by 0.08, up to maxScale.
                    if (slowFrames >= 2 && scale > 0.6f) { scale = max(0.6f, scale - 0.1f); slowFrames = 0; targets() }
                    else if (fastFrames >= 8 && scale < maxScale) { scale = min(maxScale, scale + 0.08f); fastFrames = 0; targets() }
                }
            }
        }
        val tDraw = System.nanoTime()
        var pending: String? = null
        synchronized(lock) {
            // Meshes queued from other threads are freed here, where the context is current.
            for (m in trash) m.free()
            trash.clear()
            // Simulation steps at most 0.05 s per frame, so a 0.2 s stall advances the world 0.05
            // s; the timers below still use the full dt.
            val d = min(dt, 0.05f)
            // While paused there is no simulation, but timers, camera and drawing go on.
            if (running && d > 0f) step(d)
            if (flashLeft > 0f) flashLeft -= dt
            if (shakeLeft > 0f) shakeLeft -= dt
            kick *= max(0f, 1f - 9f * dt)
            if (wFireLeft > 0f) wFireLeft -= dt
            if (downT >= 0f) downT += dt
            // stillT counts how long the controlled entity has stood nearly still.
            ents[ctrlId]?.let { stillT = if (hypot(it.vx.toDouble(), it.vz.toDouble()) < 0.3) stillT + dt else 0f }
            weaponStep(dt, lastTurn, lastTilt)
            lastTurn = 0f; lastTilt = 0f
            if (wImage.isNotEmpty() || painDrawn.isNotEmpty() || pains.isNotEmpty() || splats.isNotEmpty() || lowHealth > 0f) {
                if (!wPosted) {
                    wPosted = true
                    // The overlay redraw runs on the main thread, and painDraw clears wPosted when
                    // it is done.
                    main.post { weaponDraw(); painDraw() }
                }
            }
            look(dt)
            draw()
            if (events.isNotEmpty()) {
                pending = events.joinToString(",", "[", "]")
                events.clear()
            }
        }
        // Debug bit 1 waits for the GPU, so the draw time includes rendering.
        if ((dbg and 1) != 0) GLES30.glFinish()
        val tFlush = System.nanoTime()
        // The swap runs outside the lock, so API calls are not held up by it.
        EGL14.eglSwapBuffers(eglDisplay, surface)
        val tSwap = System.nanoTime()
        msDraw += (tFlush - tDraw) / 1e6f
        msSwap += (tSwap - tFlush) / 1e6f
        msN++
        val l = listener
        val json = pending
        if (json != null && l != null) {
            // Events go to the listener on the main thread; an exception there is logged.
            main.post { try { l.onEvents(json) } catch (t: Throwable) { Log.w(TAG, "onEvents", t) } }
        }
    }

    /**
     * Smoothstep: 0.5 gives 0.5 and 0.25 gives 0.156.
     */
    private fun smooth01(x: Float): Float {
        val v = x.coerceIn(0f, 1f)
        return v * v * (3f - 2f * v)
    }

    private fun look(dt: Float) {
        // The camera target is the camId entity, else the camAt point.
        val pc = ents[camId]
        val tx: Float
        val ty: Float
        val tz: Float
        if (pc != null) { tx = pc.x; ty = pc.y; tz = pc.z } else { tx = camAt[0]; ty = camAt[1]; tz = camAt[2] }
        // camera rig: eye position and aim from the chosen mode (target = the camId thing, or the at point)
        var yaw: Float
        var pitch: Float
        when (camMode) {
            "first" -> {
                yaw = if (pc != null) pc.yaw else camYaw
                // First person uses body yaw and look pitch plus the fixed camPitch.
                pitch = lookPitch + camPitch
                var bob = 0f
                if (pc != null && pc.ground) {
                    val b = sin((bobPhase * 2.2f).toDouble()).toFloat()
                    // Bob is at most 4.5 cm, times camBob.
                    bob = 0.045f * b * camBob
                }
                eye[0] = tx; eye[1] = ty + camHeight + bob; eye[2] = tz
                if (downT >= 0f) {
                    // After death the eye sinks to 0.3 m above the feet over 0.9 s, pitching down
                    // 25 and rolling 35 degrees.
                    val drop = smooth01(downT / 0.9f)
                    eye[1] = ty + camHeight - (camHeight - 0.3f).coerceAtLeast(0f) * drop
                    pitch -= 25f * drop
                    fallRoll = 35f * drop
                }
            }
            "third" -> {
                // unless the control model steers the camera itself, follow the target's heading
                val drive = ctrlType == "third"
                if (!drive && pc != null) {
                    camYaw = Physics3.turnToward(camYaw, pc.yaw, 360f * dt)
                }
                yaw = camYaw
                // Third person always looks down at least 8 degrees, and look pitch counts half.
                pitch = -kotlin.math.abs(camPitch).coerceAtLeast(8f) + lookPitch * 0.5f
                val fs = Physics3.direction(yaw, pitch)
                val ay = ty + camHeight
                var dist = camDistance
                // pull the eye in front of walls between it and the target
                if (hasMap) {
                    val hit = Physics3.ray(grid, tx, ay, tz, -fs[0], -fs[1], -fs[2], camDistance + 0.3f)
                    // The eye is pulled 0.3 m in front of any wall hit, but no closer than 0.4 m.
                    if (hit.kind != 0) dist = (hit.dist - 0.3f).coerceAtLeast(0.4f)
                }
                eye[0] = tx - fs[0] * dist; eye[1] = ay - fs[1] * dist; eye[2] = tz - fs[2] * dist
            }
            "top" -> {
                yaw = camYaw
                // Top view looks straight down, tilted by camPitch up to 60 degrees, with
                // camHeight as the distance.
                pitch = -89f + camPitch.coerceIn(0f, 60f)
                val fs = Physics3.direction(yaw, pitch)
                eye[0] = tx - fs[0] * camHeight; eye[1] = ty - fs[1] * camHeight; eye[2] = tz - fs[2] * camHeight
            }
            "orbit" -> {
                // orbit around the target: yaw advances by camSpin per second and the
                // eye sits camDistance back along the view direction
                yaw = camYaw + camSpin * dt
                camYaw = yaw
                pitch = -kotlin.math.abs(camPitch)
                val fs = Physics3.direction(yaw, pitch)
                eye[0] = tx - fs[0] * camDistance; eye[1] = ty + camHeight - fs[1] * camDistance; eye[2] = tz - fs[2] * camDistance
            }
            else -> { // free: fixed eye, aim AT a point or a thing (camLookId)
                eye[0] = camAt[0]; eye[1] = camAt[1]; eye[2] = camAt[2]
                val lk = ents[camLookId]
                val lx = if (lk != null) lk.x else camLook[0]
                val ly = if (lk != null) lk.y + lk.tall * 0.5f else camLook[1]
                val lz = if (lk != null) lk.z else camLook[2]
                yaw = Physics3.yawTo(eye[0], eye[2], lx, lz)
                pitch = Math.toDegrees(atan2((ly - eye[1]).toDouble(), hypot((lx - eye[0]).toDouble(), (lz - eye[2]).toDouble()))).toFloat()
            }
        }
        if (downT < 0f) fallRoll = 0f
        var ey = yaw + hitYaw
        // Recoil kick adds to pitch, which stays within ±89.
        var ep = (pitch + kick).coerceIn(-89f, 89f)
        if (shakeLeft > 0f) {
            // Jitter is at most ±0.05 m of eye position and ±0.6 degrees of yaw.
            val m = 0.25f * shakeLeft.coerceAtMost(0.4f)
            eye[0] += (Math.random().toFloat() - 0.5f) * m; eye[1] += (Math.random().toFloat() - 0.5f) * m
            ey += (Math.random().toFloat() - 0.5f) * m * 12f
        }
        // eyeYaw and eyePitch are read by ray(), noiseAt, painDraw and hurt().
        eyeYaw = ey; eyePitch = ep
        Physics3.direction(ey, ep, fwd)
        if (fallRoll == 0f) Matrix.setLookAtM(viewM, 0, eye[0], eye[1], eye[2], eye[0] + fwd[0], eye[1] + fwd[1], eye[2] + fwd[2], 0f, 1f, 0f)
        else {
            // roll: tilt the up vector sideways by fallRoll
            val rr = Math.toRadians(fallRoll.toDouble())
            val hr = Math.toRadians(ey.toDouble())
            val hc = cos(hr).toFloat(); val hs = sin(hr).toFloat()
            // The up vector leans sideways by fallRoll, around the heading ey.
            val upx = (sin(rr) * hc).toFloat(); val upy = cos(rr).toFloat(); val upz = (sin(rr) * hs).toFloat()
            Matrix.setLookAtM(viewM, 0, eye[0], eye[1], eye[2], eye[0] + fwd[0], eye[1] + fwd[1], eye[2] + fwd[2], upx, upy, upz)
        }
        // fov eases at 8 per second toward its target.
        fovNow += (fov - fovNow) * (dt * 8f).coerceIn(0f, 1f)
        // Far plane is 5 / fog clamped to 20..400, the same distance draw() culls at.
        val far = if (fog > 0.0005f) (5f / fog).coerceIn(20f, 400f) else 400f
        Matrix.perspectiveM(proj, 0, fovNow, viewW.toFloat() / viewH, 0.06f, far)
        Matrix.multiplyMM(viewProj, 0, proj, 0, viewM, 0)
        // inverse view: the camera's world matrix
        Matrix.invertM(lookM, 0, viewM, 0)
    }

    private fun texId(key: String): Int {
        // Colour keys and empty keys have no texture. "name:frame" splits at the last colon, as in
        // "brick:2".
        if (key.isEmpty() || key.startsWith("#")) return 0
        val c = key.lastIndexOf(':')
        val id = if (c > 0) key.substring(0, c) else key
        val frame = if (c > 0) key.substring(c + 1).toIntOrNull() ?: 0 else 0
        return texOf(id, frame)
    }

    private fun standInTex(): Int {
        // Built once per context, since open() resets it to 0.
        if (standIn != 0) return standIn
        val b = Bitmap.createBitmap(256, 512, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // placeholder figure texture, built once and cached
        val base = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(40f, 0f, 220f, 0f, intArrayOf(0xFF3A3F47.toInt(), 0xFF6B717A.toInt(), 0xFF2A2E34.toInt()), null, Shader.TileMode.CLAMP)
        }
        val leg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1C1F24.toInt() }
        val red = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF3030.toInt() }
        fun round(x0: Float, y0: Float, x1: Float, y1: Float, p: Paint, r: Float = 14f) =
            c.drawRoundRect(RectF(x0, y0, x1, y1), r, r, p)
        // head and eye strip
        round(92f, 18f, 164f, 96f, base, 30f)
        round(100f, 50f, 156f, 64f, red, 6f)
        // body
        round(70f, 100f, 186f, 270f, base, 22f)
        // waist
        round(86f, 270f, 170f, 300f, leg, 10f)
        // arms
        round(40f, 108f, 76f, 250f, base, 16f)
        round(180f, 108f, 216f, 250f, base, 16f)
        // legs and feet
        round(88f, 300f, 124f, 490f, base, 16f)
        round(132f, 300f, 168f, 490f, base, 16f)
        round(80f, 470f, 128f, 506f, leg, 8f)
        round(128f, 470f, 176f, 506f, leg, 8f)
        // dark bar across the arms and a grip at the right hand
        round(24f, 180f, 232f, 200f, leg, 6f)
        round(196f, 170f, 214f, 236f, leg, 4f)
        standIn = Gl3.texture(b, false)
        return standIn
    }

    private fun texOf(id: String, frame: Int): Int {
        val t = textures[id] ?: return 0
        var ids = t.ids
        // Frames upload on first use on the GL thread; only map textures (kind "textures") are
        // made repeating.
        if (ids == null) {
            ids = IntArray(t.frames.size) { Gl3.texture(t.frames[it], t.kind == "textures") }
            t.ids = ids
        }
        // The frame wraps both ways: with 4 frames, 5 gives 1 and -1 gives 3.
        return ids[((frame % ids.size) + ids.size) % ids.size]
    }

  private fun meshOf(name: String): Gl3.Mesh? {
    // The GL mesh is built on the first request and cached by name.
    meshes[name]?.let { return it }
    val data = meshData[name] ?: return null
    val mesh = Gl3.Mesh(11, Gl3.LIT)
    mesh.set(data)
    meshes[name] = mesh
    return mesh
  }

  private fun frameOf(e: Ent): Int {
    // Without anim, the fixed frame is used.
    val anim = e.anim ?: return e.frame
    val playing = anim[e.state]
    if (playing != null && playing.isNotEmpty()) {
      val i = (e.stateT * e.fps).toInt()
      // A one-shot plays once: with fps 6 and 4 frames it lasts about 0.67 s. die and dead hold
      // the last frame, idle and walk loop, and anything else clears state so the auto loop takes
      // over.
      if (i < playing.size) return playing[i]
      if (e.state == "die" || e.state == "dead") return playing[playing.size - 1]
      if (e.state == "idle" || e.state == "walk") return playing[i % playing.size]
      e.state = ""
    }
    val loop = anim[e.auto] ?: anim["idle"] ?: return e.frame
    if (loop.isEmpty()) return e.frame
    // The auto loop runs on the entity's clock, so it keeps going between states.
    return loop[(e.clock * e.fps).toInt() % loop.size]
  }

  private fun draw() {
    // Nothing is drawn until the programs and targets exist.
    val lit = this.lit ?: return
    val sceneT = this.sceneT ?: return
    draws = 0
    tris = 0
    val far = if (fog > 0.0005f) (5f / fog).coerceIn(20f, 400f) else 400f

    // each light: x, y, z, r, g, b, range, flicker, seed
    val lights = ArrayList<FloatArray>()
    // Map lamps come first, with a seed made from their position.
    for (lamp in lamps) {
      lights.add(floatArrayOf(lamp.x, lamp.y, lamp.z, lamp.c[0], lamp.c[1],
        lamp.c[2], lamp.c[3], lamp.c[4], lamp.x * 0.37f + lamp.z))
    }
    for (ent in ents.values) {
      val light = ent.light
      if (light == null || ent.hide) continue
      var k = 1f
      // A fading light dims over the last 0.25 s of its ttl.
      if (ent.fade && ent.ttl in 0f..0.25f) k = ent.ttl / 0.25f
      lights.add(floatArrayOf(ent.x, ent.y + ent.h * 0.6f, ent.z, light[0] * k,
        light[1] * k, light[2] * k, light[3], light[4], ent.seed))
    }
    // In first and third person a torch sits 0.3 m ahead of and 0.2 m below the eye, with range
    // 12.
    if (torch > 0f && (camMode == "first" || camMode == "third")) {
      lights.add(floatArrayOf(eye[0] + fwd[0] * 0.3f, eye[1] - 0.2f, eye[2] + fwd[2] * 0.3f,
        torch, 0.95f * torch, torch * 0.85f, 12f, 0f, -1e6f))
    }
    // nearest first, a light's range counting as closeness
    if (lights.size > 1) {
      // Sorting by squared distance minus squared range prefers big nearby lights: a lamp 10 m
      // away with range 9 scores 19 and beats one 5 m away with range 2 (21).
      lights.sortBy { l ->
        val dx = l[0] - eye[0]
        val dz = l[2] - eye[2]
        val dy = l[1] - eye[1]
        dx * dx + dy * dy + dz * dz - l[6] * l[6]
      }
    }
    // Only the best eight go to the shader, and debug bit 2 turns them all off.
    val lightCount = if ((dbg and 2) != 0) 0 else minOf(8, lights.size)
    for (n in 0 until lightCount) {
      val l = lights[n]
      var k = 1f
      if (l[7] > 0f) {
        // Flicker dims by up to the flicker amount, driven by two sines of the clock with the
        // light's seed.
        k = 1f - l[7] * (sin(clock * 13f + l[8] * 7f) * 0.5f * sin(clock * 5.3f + l[8]) + 0.5f)
      }
      lightPos[n * 4] = l[0]
      lightPos[n * 4 + 1] = l[1]
      lightPos[n * 4 + 2] = l[2]
      lightPos[n * 4 + 3] = l[6]
      lightCol[n * 3] = l[3] * k
      lightCol[n * 3 + 1] = l[4] * k
      lightCol[n * 3 + 2] = l[5] * k
    }
    statLights = lightCount

    // the first-person body is not drawn
    val hidden = if (camMode == "first") camId else ""
    val solids = ents.values.filter { ent ->
      !ent.hide && ent.id != hidden && ent.kind != "sprite" && ent.kind != "none" &&
        near(ent.x, ent.z, far, maxOf(ent.w, ent.d, ent.h))
    }

    // Shadows need a sun brighter than black, shadows turned on, and a working shadow map.
    val shadows = sunCol[0] + sunCol[1] + sunCol[2] > 0.001f && sunShadows && shadowMap?.ok == true
    if (shadows) {
      val shadowMap = this.shadowMap!!
      // The sun camera sits 45 m back from the eye along the sun direction, looking at the eye,
      // and a 52 m orthographic square covers the area around it.
      Matrix.setLookAtM(sunView, 0, eye[0] - sunDir[0] * 45f, eye[1] - sunDir[1] * 45f, eye[2] - sunDir[2] * 45f,
        eye[0], eye[1], eye[2], 0f, 1f, 0.01f)
      Matrix.orthoM(sunProj, 0, -26f, 26f, -26f, 26f, 1f, 110f)
      Matrix.multiplyMM(sunVP, 0, sunProj, 0, sunView, 0)
      GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, shadowMap.fbo[0])
      GLES30.glViewport(0, 0, shadowMap.size, shadowMap.size)
      GLES30.glEnable(GLES30.GL_DEPTH_TEST)
      GLES30.glDepthMask(true)
      GLES30.glClear(GLES30.GL_DEPTH_BUFFER_BIT)
      GLES30.glEnable(GLES30.GL_POLYGON_OFFSET_FILL)
      // Polygon offset pushes depths back a little so lit surfaces don't shadow themselves.
      GLES30.glPolygonOffset(2f, 4f)
      val depth = this.depth!!
      depth.use()
      depth.m4("uViewProj", sunVP)
      depth.m4("uModel", identity)
      for (chunk in chunks) {
        // Chunks within 46 m on each axis cast shadows.
        if (abs(chunk.x - eye[0]) <= 46f && abs(chunk.z - eye[2]) <= 46f) chunkMesh(chunk).draw()
      }
      for (ent in solids) solid(ent, depth, true)
      GLES30.glDisable(GLES30.GL_POLYGON_OFFSET_FILL)
    }

    sceneT.bind()
    GLES30.glDisable(GLES30.GL_BLEND)
    GLES30.glDisable(GLES30.GL_CULL_FACE)
    GLES30.glDepthMask(true)
    GLES30.glClearColor(fogCol[0], fogCol[1], fogCol[2], 1f)
    GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
    GLES30.glDisable(GLES30.GL_DEPTH_TEST)
    // The sky draws first, without depth, so everything else covers it.
    if (!hasMap || anyOpen) {
      val sky = this.sky!!
      sky.use()
      sky.m4("uLook", lookM)
      sky.f("uTan", tan(Math.toRadians(fovNow / 2.0)).toFloat())
      sky.f("uAspect", viewW.toFloat() / viewH)
      sky.v3("uTop", skyTop)
      sky.v3("uHorizon", skyHorizon)
      // A named sky texture that isn't loaded yet falls back to the gradient.
      val tex = if (skyTex.isNotEmpty()) texOf(skyTex, 0) else 0
      sky.f("uUseTex", if (tex != 0) 1f else 0f)
      GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, if (tex == 0) white else tex)
      sky.i("uTex", 0)
      GLES30.glBindVertexArray(0)
      GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3)
    }

    GLES30.glEnable(GLES30.GL_DEPTH_TEST)
    GLES30.glDepthFunc(GLES30.GL_LEQUAL)
    lit.use()
    lit.m4("uViewProj", viewProj)
    lit.m4("uShadowMat", if (shadows) sunVP else identity)
    lit.f("uShadowOn", if (shadows) 1f else 0f)
    lit.v3("uCam", eye)
    lit.v3("uSunDir", sunDir)
    lit.v3("uSunCol", sunCol)
    lit.v3("uAmbSky", ambSky)
    lit.v3("uAmbGround", ambGround)
    lit.v3("uFogCol", fogCol)
    lit.f("uFog", fog)
    lit.i("uLights", lightCount)
    GLES30.glUniform4fv(lit.at("uLPos[0]"), 8, lightPos, 0)
    GLES30.glUniform3fv(lit.at("uLCol[0]"), 8, lightCol, 0)
    lit.i("uTex", 0)
    lit.i("uShadow", 1)
    GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, shadowMap!!.tex[0])
    GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
    lit.m4("uModel", identity)
    lit.f("uGlow", 0f)
    lit.f("uCut", 0f)
    lit.f("uSpec", 0.35f)

    // The cull size for a chunk is 0.75 of its width.
    val chunkSize = MapMesh.CHUNK * grid.cell * 0.75f
    for (chunk in chunks) {
      // Debug bit 0x10 skips the map geometry.
      if ((dbg and 0x10) != 0) break
      if (near(chunk.x, chunk.z, far, chunkSize)) {
        paint(lit, chunk.tex, WHITE4)
        val mesh = chunkMesh(chunk)
        mesh.draw()
        draws++
        tris += mesh.count / 3
      }
    }

    // doors slide down into the floor as they open
    for (door in doors) {
      val cx = (door.i + 0.5f) * grid.cell
      val cz = (door.j + 0.5f) * grid.cell
      if (near(cx, cz, far, grid.cell)) {
        Matrix.setIdentityM(model, 0)
        // A door sinks by open times the wall height, so a fully open door sits just below the
        // floor.
        Matrix.translateM(model, 0, cx, -door.open * (grid.height - 0.06f), cz)
        // The slab is 0.22 of a cell thick.
        Matrix.scaleM(model, 0, if (door.alongX) grid.cell else grid.cell * 0.22f,
          grid.height, if (door.alongX) grid.cell * 0.22f else grid.cell)
        lit.m4("uModel", model)
        paint(lit, door.tex, WHITE4)
        meshOf("box")?.let { mesh ->
          mesh.draw()
          draws++
          tris += mesh.count / 3
        }
      }
    }

    for (ent in solids) solid(ent, lit, false)

    // Bucket storage is kept between frames, and only the counts are reset.
    for (bucket in buckets.values) bucket.n = 0
    val cosYaw = cos(Math.toRadians(eyeYaw.toDouble())).toFloat()
    val sinYaw = sin(Math.toRadians(eyeYaw.toDouble())).toFloat()
    for (ent in ents.values) {
      if (ent.hide || ent.id == hidden || ent.kind != "sprite" || !near(ent.x, ent.z, far, ent.w)) continue
      var tex = if (ent.image.isNotEmpty()) texOf(ent.image, frameOf(ent)) else 0
      // A chaser whose image is not loaded yet shows the placeholder figure.
      if (tex == 0 && ent.image.isNotEmpty() && ent.chase != null) tex = standInTex()
      // glow 0.5 gives level 2, up to 15.
      val glowLevel = (ent.glow * 4f).toInt().coerceIn(0, 15)
      // One bucket per texture and glow level, so each draws in one call.
      val bucket = buckets.getOrPut(tex * 16L + glowLevel) { MapMesh.Bucket() }
      val fade = if (ent.fade && ent.ttl in 0f..0.3f) ent.ttl / 0.3f else 1f
      val y = ent.y + (if (ent.bob == 0f) 0f else sin(ent.clock * 2.4f + ent.seed) * ent.bob)
      // The quad spans w along the view's right axis; flip mirrors it by swapping the ends.
      val half = ent.w / 2f * (if (ent.flip) -1f else 1f)
      val dx = cosYaw * half
      val x0 = ent.x - dx
      val dz = half * sinYaw
      val z0 = ent.z - dz
      val x1 = ent.x + dx
      val z1 = dz + ent.z
      val dying = ent.state == "die" || ent.state == "dead"
      // a dying sprite tips over away from the eye
      val tilt = if (dying) {
        val t = (ent.stateT / 0.5f).coerceIn(0f, 1f)
        // It tips to 1.45 rad, about 83 degrees, over 0.5 s.
        1.45f * (t * t)
      } else 0f
      val ex = ent.x - eye[0]
      val ez = ent.z - eye[2]
      val dist = sqrt(ex * ex + ez * ez).coerceAtLeast(0.01f)
      val up = ent.h * cos(tilt)
      val lean = ent.h * sin(tilt)
      val leanX = ex / dist * lean
      val leanZ = lean * (ez / dist)
      // A fresh hurt flash makes the sprite 6 times brighter, fading with flash.
      val bright = if (ent.flash > 0f) ent.flash / 0.14f * 5f + 1f else 1f
      val r = ent.color[0] * fade * bright
      val g = ent.color[1] * fade * bright
      val b = ent.color[2] * fade * bright
      val base = y + (if (dying) 0.02f else 0f)
      // Two triangles: bottom-left, bottom-right, top-right, and bottom-left, top-right, top-left.
      // While dying, the top leans away from the eye.
      bucket.put(x0, base, z0, 0f, 0f, 0f, 0f, 1f, r, g, b)
      bucket.put(x1, base, z1, 0f, 0f, 0f, 1f, 1f, r, g, b)
      val topX1 = x1 + leanX
      val topZ1 = z1 + leanZ
      val top = base + up
      bucket.put(topX1, top, topZ1, 0f, 0f, 0f, 1f, 0f, r, g, b)
      bucket.put(x0, base, z0, 0f, 0f, 0f, 0f, 1f, r, g, b)
      bucket.put(topX1, top, topZ1, 0f, 0f, 0f, 1f, 0f, r, g, b)
      bucket.put(x0 + leanX, top, z0 + leanZ, 0f, 0f, 0f, 0f, 0f, r, g, b)
      if (ent.hpMax > 0f && ent.hp < ent.hpMax && !dying) bars.add(ent)
    }

    if (bars.isNotEmpty()) {
      val bucket = buckets.getOrPut(-4L) { MapMesh.Bucket() }
      for (ent in bars) {
        // A dark backing bar 0.07 high, then a fill that goes from green when full to red when
        // empty.
        val hp = (ent.hp / ent.hpMax).coerceIn(0f, 1f)
        val y = ent.y + ent.h + 0.15f
        val half = maxOf(0.35f, ent.w * 0.35f)
        val left = -half
        drawQuad(ent, cosYaw, sinYaw, bucket, y, 0.07f, left - 0.02f, half + 0.02f, 0.02f, 0.02f, 0.02f)
        drawQuad(ent, cosYaw, sinYaw, bucket, y, 0.07f, left, left + half * 2f * hp,
          (1f - hp) * 0.25f + 0.02f, hp * 0.25f + 0.02f, 0.02f)
      }
      bars.clear()
    }

    lit.m4("uModel", identity)
    lit.f("uSpec", 0f)
    lit.v4("uTint", 1f, 1f, 1f, 1f)
    val batch = this.batch!!
    for ((key, bucket) in buckets) {
      if (bucket.n == 0) continue
      // Key / 16 is the texture and the remainder / 4 the glow; negative keys are untextured with
      // glow 3.
      var tex = if (key < 0L) 0 else (key / 16L).toInt()
      val glow = if (key < 0L) 3f else key % 16L / 4f
      lit.f("uCut", if (tex != 0) 0.45f else 0f)
      lit.f("uGlow", glow)
      if (tex == 0) tex = white
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex)
      batch.set(bucket.data, bucket.n)
      batch.draw()
      draws++
      tris += batch.count / 3
    }

    // The count of floats written into sparkData for the current particle batch.
    val filled = Ref.IntRef()
    val spark = this.spark!!
    spark.use()
    spark.m4("uViewProj", viewProj)
    GLES30.glEnable(GLES30.GL_BLEND)
    GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)
    GLES30.glDepthMask(false)
    // ground shadows, fading and shrinking with height above the floor
    for (ent in ents.values) {
      if (!ent.hide && ent.id != hidden && ent.shadow &&
        (ent.kind == "sprite" || ent.body == 1) &&
        ent.glow <= 0.5f && near(ent.x, ent.z, 30f, 1f)) {
        val floor = if (ent.body != 0) {
          Physics3.floorAt(boxes, ent.x, ent.z, ent.y, ent.radius, 0.35f)
        } else 0f
        val above = (ent.y - floor).coerceAtLeast(0f)
        // Radius 0.4 on the floor gives size 0.5; 2 m up gives 0.4 * 0.85 = 0.34, with alpha 0.6 *
        // 0.4 = 0.24.
        val size = maxOf(ent.radius, ent.w * 0.35f) * (1.25f - (0.2f * above).coerceAtMost(0.6f))
        drawDot(filled, this, ent.x, floor + 0.03f, ent.z, size, 0f, 0f, 0f, 0f, size,
          0f, 0f, 0f, (1f - (above * 0.3f).coerceAtMost(0.8f)) * 0.6f)
      }
    }
    for (s in sparks) {
      // Smoke goes in the first batch with uSolid 1; glowing sparks and lamp halos go in the
      // second with uSolid 0.
      if (s.solid) {
        val life = s.life / s.lifeSpan
        // Smoke grows to 1.6 times its size as it fades, while sparks shrink to 0.4 times.
        val size = s.size * (1.6f - life * 0.6f)
        drawDot(filled, this, s.x, s.y, s.z, cosYaw * size, 0f, sinYaw * size, 0f,
          size, 0f, s.r, s.g, s.b, life * 0.5f)
      }
    }
    val sparkMesh = this.sparkMesh!!
    if (filled.element > 0) {
      spark.f("uSolid", 1f)
      sparkMesh.set(sparkData, filled.element)
      sparkMesh.draw()
      draws++
    }
    // The buffer is reused from the start for the second batch.
    filled.element = 0
    for (s in sparks) {
      if (!s.solid) {
        val life = s.life / s.lifeSpan
        val size = s.size * (life * 0.6f + 0.4f)
        drawDot(filled, this, s.x, s.y, s.z, cosYaw * size, 0f, sinYaw * size, 0f,
          size, 0f, s.r, s.g, s.b, life)
      }
    }
    // a bright core and a soft halo at each lamp
    for (lamp in lamps) {
      if (near(lamp.x, lamp.z, far, 1f)) {
        val flicker = if (lamp.c[4] > 0f) {
          1f - lamp.c[4] * (sin(clock * 13f + (lamp.x * 0.37f + lamp.z) * 7f) * 0.5f *
            sin(clock * 5.3f + lamp.x * 0.37f + lamp.z) + 0.5f)
        } else 1f
        // The colour is normalised to its brightest channel; the core shows it at 6 times, the
        // halo at 0.9.
        val peak = maxOf(lamp.c[0], lamp.c[1], lamp.c[2], 0.001f)
        val r = lamp.c[0] / peak
        val g = lamp.c[1] / peak
        val b = lamp.c[2] / peak
        val y = minOf(lamp.y + 0.35f, grid.height - 0.06f)
        drawDot(filled, this, lamp.x, y, lamp.z, 0.22f * cosYaw, 0f, 0.22f * sinYaw, 0f, 0.22f,
          0f, 6f * r, 6f * g, 6f * b, flicker)
        drawDot(filled, this, lamp.x, y, lamp.z, cosYaw * 0.9f, 0f, sinYaw * 0.9f, 0f, 0.9f, 0f,
          r * 0.9f, g * 0.9f, b * 0.9f, flicker * 0.5f)
      }
    }
    if (filled.element > 0) {
      spark.f("uSolid", 0f)
      sparkMesh.set(sparkData, filled.element)
      sparkMesh.draw()
      draws++
    }
    GLES30.glDepthMask(true)
    GLES30.glDisable(GLES30.GL_BLEND)
    GLES30.glDisable(GLES30.GL_DEPTH_TEST)
    // Depth is discarded after the scene pass.
    GLES30.glInvalidateFramebuffer(GLES30.GL_FRAMEBUFFER, 1, intArrayOf(GLES30.GL_DEPTH_ATTACHMENT), 0)
    GLES30.glBindVertexArray(0)

    // bloom: bright pass, then a separable blur
    val q1 = this.q1!!
    val q2 = this.q2!!
    q1.fresh()
    val bright = this.bright!!
    bright.use()
    bright.f("uOver", if (halfFloat) 1f else 0.8f)
    bright.i("uTex", 0)
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, sceneT.tex[0])
    GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3)
    val blur = this.blur!!
    blur.use()
    blur.i("uTex", 0)
    val passes = if ((dbg and 4) != 0) 0 else 1
    repeat(passes) {
      q2.fresh()
      // Horizontal, then vertical blur between the two bloom targets, leaving the result in q1.
      blur.v2("uStep", 1.6f / q1.w, 0f)
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, q1.tex[0])
      GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3)
      q1.fresh()
      blur.v2("uStep", 0f, 1.6f / q1.h)
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, q2.tex[0])
      GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3)
    }

    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
    GLES30.glViewport(0, 0, viewW, viewH)
    GLES30.glInvalidateFramebuffer(GLES30.GL_FRAMEBUFFER, 1, intArrayOf(GLES30.GL_COLOR), 0)
    val last = this.last!!
    last.use()
    last.i("uTex", 0)
    last.i("uBloomTex", 1)
    last.f("uBloom", bloom)
    last.f("uExposure", exposure)
    last.f("uVignette", vignette)
    last.v3("uGrade", grade)
    // The flash fades linearly at up to 55%; sqrt undoes the squaring applied by rgb().
    last.v4("uFlash", sqrt(flashCol[0]), sqrt(flashCol[1]), sqrt(flashCol[2]),
      if (flashLeft > 0f) (flashLeft / flashFor).coerceIn(0f, 1f) * 0.55f else 0f)
    GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, q1.tex[0])
    GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, sceneT.tex[0])
    GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3)
    statDraws = draws
    statTris = tris
    val error = GLES30.glGetError()
    // Only the first GL error is kept.
    if (error != 0 && Gl3.lastError.isEmpty()) {
      Gl3.fail("OpenGL error 0x" + Integer.toHexString(error))
    }
  }

  /**
   * Built on the first draw that needs it; open() clears it for a new context.
   */
  private fun chunkMesh(c: Chunk): Gl3.Mesh = c.mesh ?: run {
    Gl3.Mesh(11, Gl3.LIT).apply { set(c.data) }.also { c.mesh = it }
  }

  /**
   * A flat upright quad from near to far along (dirX, dirZ), h tall, in colour c0..c2, used for
   * health bars.
   */
  private fun drawQuad(ent: Ent, dirX: Float, dirZ: Float, bucket: MapMesh.Bucket, y: Float, h: Float, near: Float, far: Float, c0: Float, c1: Float, c2: Float) {
    val x0 = ent.x + dirX * near; val z0 = ent.z + dirZ * near
    val x1 = ent.x + dirX * far; val z1 = ent.z + dirZ * far
    bucket.put(x0, y, z0, 0f, 0f, 0f, 0f, 0f, c0, c1, c2)
    bucket.put(x1, y, z1, 0f, 0f, 0f, 0f, 0f, c0, c1, c2)
    bucket.put(x1, y + h, z1, 0f, 0f, 0f, 0f, 0f, c0, c1, c2)
    bucket.put(x0, y, z0, 0f, 0f, 0f, 0f, 0f, c0, c1, c2)
    bucket.put(x1, y + h, z1, 0f, 0f, 0f, 0f, 0f, c0, c1, c2)
    bucket.put(x0, y + h, z0, 0f, 0f, 0f, 0f, 0f, c0, c1, c2)
  }

  // distance cull around the eye; outside the top view, also drop what lies behind the camera
  private fun near(x: Float, z: Float, far: Float, size: Float): Boolean {
    // Far 111 with size 1 keeps things within 112 m. Unless the view is steeply up or down,
    // anything more than size + 1.5 behind the eye is also dropped.
    val dx = x - eye[0]
    val dz = z - eye[2]
    val r = far + size
    if (dx * dx + dz * dz > r * r) return false
    if (camMode != "top") {
      if (!(dx * fwd[0] + dz * fwd[2] > -size - 1.5f) && !(Math.abs(fwd[1]) > 0.6f)) return false
    }
    return true
  }

  // binds the texture for key; without one, white plus the tint (multiplied by a "#..." color key)
  private fun paint(p: Gl3.Program, key: String, tint: FloatArray) {
    // A textured key keeps the tint as given, and a colour key multiplies it in.
    val id = texId(key)
    if (id != 0) {
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id)
      p.v4("uTint", tint[0], tint[1], tint[2], tint[3])
      return
    }
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, white)
    if (key.startsWith("#")) {
      rgb(key, scratch)
      p.v4("uTint", scratch[0] * tint[0], tint[1] * scratch[1], scratch[2] * tint[2], tint[3])
      return
    }
    p.v4("uTint", tint[0], tint[1], tint[2], tint[3])
  }

  private fun solid(e: Ent, p: Gl3.Program, depthOnly: Boolean) {
    // Rotation order is yaw, then pitch, then roll, about the entity's position, with yaw applied
    // negated.
    Matrix.setIdentityM(model, 0)
    val y = e.y + if (e.bob == 0f) 0f else sin(e.clock * 2.4f + e.seed) * e.bob
    Matrix.translateM(model, 0, e.x, y, e.z)
    if (e.yaw != 0f) Matrix.rotateM(model, 0, -e.yaw, 0f, 1f, 0f)
    if (e.pitch != 0f) Matrix.rotateM(model, 0, e.pitch, 1f, 0f, 0f)
    if (e.roll != 0f) Matrix.rotateM(model, 0, e.roll, 0f, 0f, 1f)
    if (e.kind == "rig") {
      rig(e, p, depthOnly)
      return
    }
    Matrix.scaleM(model, 0, e.w, e.h, e.d)
    // The mesh name is "m:" plus model for models, else the kind itself (box, plane, sphere,
    // cylinder); unknown kinds draw nothing.
    val mesh = meshOf(if (e.kind == "model") "m:" + e.model else e.kind) ?: return
    p.m4("uModel", model)
    if (!depthOnly) {
      p.f("uGlow", e.glow)
      p.f("uCut", 0f)
      p.f("uSpec", e.spec)
      paint(p, if (e.image.isNotEmpty()) e.image + ":" + frameOf(e) else "", e.color)
      draws++
      tris += mesh.count / 3
    }
    mesh.draw()
  }

  private fun rig(e: Ent, p: Gl3.Program, depthOnly: Boolean) {
    // An unknown rig draws nothing.
    val rig = rigs[e.rig] ?: return
    val n = rig.parts.size
    // Clip choice: the explicit state if the rig has it, else auto, else idle.
    val state = if (e.state.isNotEmpty() && rig.clips.containsKey(e.state)) e.state
      else if (rig.clips.containsKey(e.auto)) e.auto
      else "idle"
    val clip = rig.clips[state]
    var pose = e.pose
    if (pose == null || pose.size != n * 3) {
      pose = FloatArray(n * 3)
      e.pose = pose
    }
    if (!depthOnly) {
      // switching clips: remember the current pose and blend from it
      if (state != e.clip) {
        // On a clip change the pose is copied and blended from over nine drawn frames, 1/9 each.
        e.poseFrom = pose.copyOf()
        e.blend = 0f
        e.clip = state
        if (e.state != state) e.clock = 0f
      }
      val t = if (e.state == state) e.stateT else e.clock
      if (clip != null) {
        // A looping clip of len 1 at t 2.3 plays 0.3; a non-looping one holds at 1.
        val at = if (clip.loop) t % clip.len else t.coerceAtMost(clip.len)
        // A finished one-shot clears state so auto takes over, while die and dead hold.
        if (!clip.loop && t > clip.len && state != "die" && state != "dead" && e.state == state) e.state = ""
        for (i in 0 until n) {
          val k = clip.keys[i]
          if (k != null && k.size >= 4) {
            // last frame at or before `at`, then interpolate towards the next one
            var a = 0
            var b: Int
            // Finds the last key at or before at: keys at 0, 0.5 and 1 with at 0.7 give a 1, hi 2
            // and u 0.4.
            while (true) {
              b = a + 1
              if (b >= k.size / 4 || !(k[b * 4] <= at)) break
              a = b
            }
            val hi = minOf(b, k.size / 4 - 1)
            val ia = a * 4
            val t0 = k[ia]
            val ib = hi * 4
            val t1 = k[ib]
            val u = if (t1 > t0) ((at - t0) / (t1 - t0)).coerceIn(0f, 1f) else 0f
            for (c in 0..2) {
              val v = k[ia + 1 + c]
              pose[i * 3 + c] = v + (k[ib + 1 + c] - v) * u
            }
          } else {
            pose[i * 3] = 0f
            pose[i * 3 + 1] = 0f
            pose[i * 3 + 2] = 0f
          }
        }
      } else {
        Arrays.fill(pose, 0f)
      }
      val from = e.poseFrom
      if (from != null && e.blend < 1f && from.size == pose.size) {
        e.blend = (e.blend + 0.11111111f).coerceAtMost(1f)
        for (i in pose.indices) {
          val f = from[i]
          pose[i] = f + (pose[i] - f) * e.blend
        }
      }
    }
    val mats = FloatArray(n * 16)
    // Rig parts scale uniformly by w only.
    Matrix.scaleM(model, 0, e.w, e.w, e.w)
    for (i in 0 until n) {
      val part = rig.parts[i]
      // A parent must come earlier so its matrix is already built; others attach to the model
      // root.
      if (part.parent >= 0 && part.parent < i) {
        System.arraycopy(mats, part.parent * 16, tmp, 0, 16)
      } else {
        System.arraycopy(model, 0, tmp, 0, 16)
      }
      Matrix.translateM(tmp, 0, part.at[0], part.at[1], part.at[2])
      // Rotations apply yaw, then pitch, then roll at each joint.
      val yaw = pose[i * 3 + 1]
      if (yaw != 0f) Matrix.rotateM(tmp, 0, yaw, 0f, 1f, 0f)
      val pitch = pose[i * 3]
      if (pitch != 0f) Matrix.rotateM(tmp, 0, pitch, 1f, 0f, 0f)
      val roll = pose[i * 3 + 2]
      if (roll != 0f) Matrix.rotateM(tmp, 0, roll, 0f, 0f, 1f)
      System.arraycopy(tmp, 0, mats, i * 16, 16)
      System.arraycopy(tmp, 0, tmp2, 0, 16)
      Matrix.translateM(tmp2, 0, part.offset[0], part.offset[1] - part.size[1] / 2f, part.offset[2])
      Matrix.scaleM(tmp2, 0, part.size[0], part.size[1], part.size[2])
      val mesh = meshOf(if (part.shape != "sphere" && part.shape != "cylinder") "box" else part.shape) ?: continue
      p.m4("uModel", tmp2)
      if (!depthOnly) {
        p.f("uGlow", e.glow)
        p.f("uCut", 0f)
        // Rig parts always get at least 0.25 specular.
        p.f("uSpec", maxOf(e.spec, 0.25f))
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, white)
        p.v4("uTint", part.color[0] * e.color[0], part.color[1] * e.color[1], e.color[2] * part.color[2], 1f)
        draws++
        tris += mesh.count / 3
      }
      mesh.draw()
    }
  }

  /**
   * Approximates sRGB to linear by squaring: 128 gives about 0.25.
   */
  private fun lin(v: Int): Float { val s = v / 255f; return s * s }

  /**
   * Nothing to do here: the Choreographer drives frames, not texture updates.
   */
  override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
