package quavifen

import android.content.Context
import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import android.view.TextureView
import android.widget.FrameLayout
import org.json.JSONArray
import org.json.JSONObject

/** A GL world drawn into a TextureView, with a Scene HUD laid over it. */
class World(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {
    private class Chunk(val tex: String, val x: Float, val z: Float, val data: FloatArray) {
        var mesh: Gl3.Mesh? = null
    }

    private class Lamp(val x: Float, val y: Float, val z: Float, val c: FloatArray)

    private class Pain(val x: Float, val z: Float) {
        var left = 1.2f
    }

    private class Splat(val x: Float, val y: Float, val size: Float, val color: String) {
        var left = 1.6f
    }

    private val view = TextureView(context)
    private val hud = Scene(context)
    private val lock = Any()
    private val main = Handler(Looper.getMainLooper())

    init {
        view.surfaceTextureListener = this
        // The TextureView goes in first and the HUD second, so the HUD draws on top and receives
        // touches first. -1 is MATCH_PARENT for both sides.
        addView(view, LayoutParams(-1, -1))
        addView(hud, LayoutParams(-1, -1))
        // Posted, not called directly: `own` is declared further down, so during this init block
        // it is still null. Posting runs listen after construction has finished.
        post { hud.listen(own) }    // forward HUD taps / swipes / input events
    }

    fun size(w: Double, h: Double) {
        // A size is used only when both sides are at least 50.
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
        // Width and height are 0 before the first layout, which is why the fallback below exists.
        val w = width.toFloat(); val h = height.toFloat()
        if (w > 0 && h > 0) {
            // One scale for both axes, taken from the tighter axis. For example, a 1080x2400 view
            // with a 360x640 design gives s = min(3, 3.75) = 3, so effW = 360 and effH = 800: the
            // extra 160 units go to the height.
            val s = minOf(w / hudW, h / hudH)
            effW = w / s; effH = h / s
        } else { effW = hudW; effH = hudH }
        hud.size(effW, effH)
        if (hudItems.isNotEmpty()) {
            val scaled = JSONArray()
            for ((id, node) in hudItems) {
                // Each entry is built fresh from the authored node, so running relayout again
                // never compounds earlier placements.
                val sx = JSONObject().put("id", id).put("ms", 0)
                place(node, sx)
                scaled.put(sx)
            }
            // All HUD nodes are sent in a single apply call.
            hud.apply(scaled.toString())
        }
        cardJson?.let { card(it) }   // lay an open card out again for the new size
        // Cleared just before weaponDraw runs for the new size.
        wDrawn = ""
        weaponDraw()
    }

    /**
     * Each size change reruns relayout, which refits the HUD, any open card and the weapon.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { super.onSizeChanged(w, h, ow, oh); relayout() }

    /** Map one HUD node (authored within hudW x hudH) into this screen: each axis carrying a
     *  position is converted from the full design box into the fitted effW x effH box above. */
    private fun place(node: JSONObject, sx: JSONObject) {
        fun axis(posKey: String, sizeKey: String, fullA: Float, effA: Float) {
            // A node with no position on this axis gets nothing written for that axis.
            if (!node.has(posKey)) return
            val pos = node.optDouble(posKey, 0.0).toFloat()
            // A missing size reads as 0, so that node is never treated as full span.
            val size = node.optDouble(sizeKey, 0.0).toFloat()
            // Anything spanning at least 90% of the design axis counts as full span. With a 360
            // design and a 400 fitted width, w = 340 (324 or more) becomes x = 200 and w = 340 *
            // 400 / 360 = 377.8.
            if (size >= fullA * 0.9f) {
                sx.put(posKey, effA / 2f)                 // a full-span panel stays full width
                sx.put(sizeKey, size * effA / fullA)
            } else {
                // A node in the middle third keeps its offset from the centre. For example, x =
                // 200 of 360 becomes 200 - 180 + 200 = 220.
                sx.put(posKey, when {                     // a strip rides its own edge
                    // A node in the first third keeps its distance from the start edge.
                    pos < fullA * 0.34f -> pos
                    // A node in the last third keeps its distance from the far edge. For example,
                    // x = 330 of 360 becomes 400 - 30 = 370.
                    pos > fullA * 0.66f -> effA - (fullA - pos)
                    else -> pos - fullA / 2f + effA / 2f
                })
                // The size is copied unchanged, and only when the node has one, so small widgets
                // are not stretched.
                if (node.has(sizeKey)) sx.put(sizeKey, size)   // keep a widget / icon a normal size
            }
        }
        // The two axes are placed independently, so a node may be full span on one axis and
        // edge-anchored on the other.
        axis("x", "w", hudW, effW)
        axis("y", "h", hudH, effH)
    }

    private var ready = false
    private var viewW = 1; private var viewH = 1
    @Volatile private var shown = true    // frames are only scheduled while this is true
    private var scale = 1f
    private var thread: HandlerThread? = null
    private var gl: Handler? = null

    private var depth: Gl3.Program? = null
    private var lit: Gl3.Program? = null
    private var last: Gl3.Program? = null
    private var bright: Gl3.Program? = null
    private var blur: Gl3.Program? = null
    private var sky: Gl3.Program? = null
    private var spark: Gl3.Program? = null
    private var lastNanos = 0L

    private var config: EGLConfig? = null
    private var halfFloat = false
    private var sunShadows = false
    private var shadowMap: Gl3.ShadowMap? = null
    private var sceneT: Gl3.Target? = null
    private var q1: Gl3.Target? = null
    private var q2: Gl3.Target? = null
    private var batch: Gl3.Mesh? = null
    private var sparkMesh: Gl3.Mesh? = null
    private var white = 0
    private var hasMap = false
    private var cardId: String? = null
    private var cardJson: String? = null
    private var anyOpen = false
    private var settingsShown = false
    private var clock = 0f
    private var count = 0
    private var draws = 0
    private var tris = 0
    private var fpsAcc = 0f
    private var fpsN = 0
    private var logEvery = 0
    private var msDraw = 0f
    private var msSwap = 0f
    private var msN = 0
    @Volatile private var statDraws = 0
    @Volatile private var statFps = 0f
    @Volatile private var statLights = 0
    @Volatile private var statTris = 0
    private var camSpin = 0f
    private var camYaw = 0f
    private var eyePitch = 0f
    private var eyeYaw = 0f
    private var lookPitch = 0f
    private var lastTilt = 0f
    private var lastTurn = 0f
    private var fallRoll = 0f
    private var stillT = 0f
    private var kick = 0f
    private var shakeLeft = 0f
    private var slowLeft = 0f
    private var armorFlash = 0f
    private var energyFlash = 0f
    private var lowHealth = 0f
    private var beatIn = 0f
    private var quietFor = 0f
    private var fighting = false
    private var killsFar = 0
    private var killsNear = 0

    private class Tex(val kind: String, val frames: List<Bitmap>) { var ids: IntArray? = null }
    private val born = ArrayList<Ent>()
    private val camps = ArrayList<FloatArray>()
    private val textures = HashMap<String, Tex>()
    private class Rig(val parts: List<Part>, val clips: HashMap<String, Clip>)
    private val ents = LinkedHashMap<String, Ent>()
    private val lamps = ArrayList<Lamp>()
    private val doors = ArrayList<Door>()
    private val sparks = ArrayList<Spark>()
    private var chunks = ArrayList<Chunk>()
    private val rigs = HashMap<String, Rig>()
    private val meshData = HashMap<String, FloatArray>()
    private val meshes = HashMap<String, Gl3.Mesh>()
    private val trash = ArrayList<Gl3.Mesh>()
    private var grid = Physics3.Grid(1, 1, 2f, 3f)
    private var boxes = emptyList<Physics3.Box>()
    private var boxesStale = true
    private val events = ArrayList<String>()

    private var touching = HashSet<String>()

    private var gravity = 18f
    private val ambSky = floatArrayOf(0.22f, 0.24f, 0.30f)
    private val ambGround = floatArrayOf(0.10f, 0.09f, 0.08f)
    private val sunDir = floatArrayOf(-0.4f, -0.8f, -0.45f)
    private val sunCol = floatArrayOf(0f, 0f, 0f)
    private val fogCol = floatArrayOf(0.02f, 0.02f, 0.03f)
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
    private var fastFrames = 0
    private var slowFrames = 0
    private var slowBy = 1f
    @Volatile private var running = true
    private var maxScale = 1f

    private var camMode = "first"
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
    private val ctrlKeys = arrayOf("", "", "", "", "", "")
    private var ctrlSpeed = 4.5f
    private var ctrlTurn = 0.28f
    private var ctrlJumpHeight = 1.1f
    private var hudW = 360f
    private var hudH = 640f
    private var effW = 360f
    private var effH = 640f
    private val hudItems = LinkedHashMap<String, JSONObject>()
    private var standIn = 0
    private var dbg = 0
    private var savedCalm = ""
    private var savedCombat = ""
    private var calmTrack = ""
    private var combatTrack = ""
    private var musicVol = 0.6f
    private var settingsWasRunning = true
    private var hitLeft = 0f
    private var hitKind = 0
    private var hitYaw = 0f
    private var flashLeft = 0f

    private companion object {
        const val MAX_ENTS = 1500
        const val MAX_EVENTS = 64
        const val MAX_MAP = 128
        const val MAX_SPARKS = 600
        val WHITE4 = floatArrayOf(1f, 1f, 1f, 1f)
        /**
         * Maps a voice kind to the sound name used for each action.
         */
        val VOICES: Map<String, Map<String, String>> = mapOf(
            "robot" to mapOf("alert" to "alert", "hurt" to "clang", "die" to "robot_die",
                "step" to "servo", "attack" to "robot_attack"),
            "creature" to mapOf("alert" to "alert", "hurt" to "hurt", "die" to "lose",
                "step" to "step", "attack" to "stomp"))
        val ZERO2 = FloatArray(2)
        /**
         * A listener whose callbacks all do nothing.
         */
        val QUIET: Scene.Listener = object : Scene.Listener {
            override fun onPress(id: String) {}
            override fun onSwipe(direction: String) {}
            override fun onDown(id: String) {}
            override fun onUp(id: String) {}
            override fun onEvents(json: String) {}
        }
    }

    private val own = object : Scene.Listener {
        override fun onPress(id: String) {
            // A press reaches the outside listener only when settingsPress does not claim it.
            if (settingsPress(id)) return      // settings buttons are handled here
            listener?.onPress(id)
        }
        override fun onSwipe(direction: String) { listener?.onSwipe(direction) }
        // Down and up events for ids starting with "__set_" stay here; swipes and batched events
        // are always passed on.
        override fun onDown(id: String) { if (!id.startsWith("__set_")) listener?.onDown(id) }
        override fun onUp(id: String) { if (!id.startsWith("__set_")) listener?.onUp(id) }
        override fun onEvents(json: String) { listener?.onEvents(json) }
    }
    /**
     * Volatile so that a listener set from another thread is seen by the HUD callbacks.
     */
    @Volatile private var listener: Scene.Listener? = null

    private var wImage = ""
    private var wFire = 1
    private var wSize = 0.5f
    private var wAt = 0.5f
    private var wReload = IntArray(0)
    private var wMuzzle = floatArrayOf(0.5f, 0.2f)
    private var wSound = "shoot"
    private var wDrawn = ""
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
    private var wFireLeft = 0f
    private var wHeat = 0f
    private var wKick = 0f
    private var wKickV = 0f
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
    private var wWall = 0f
    private val pains = ArrayList<Pain>()
    private val splats = ArrayList<Splat>()
    private var painDrawn = ""
    private val SWAP_S = 0.6f
    private val hitFlag = BooleanArray(1)
    private val MAX_STRIKERS = 2

    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var context3: EGLContext = EGL14.EGL_NO_CONTEXT
    private var surface: EGLSurface = EGL14.EGL_NO_SURFACE

    // re-posts itself each vsync while there is a surface and the view is shown
    private val frameCall = object : Choreographer.FrameCallback {
        override fun doFrame(t: Long) {
            if (surface != EGL14.EGL_NO_SURFACE && shown) {
                // The next callback is posted before frame runs, so an exception thrown by frame
                // does not end the loop.
                Choreographer.getInstance().postFrameCallback(this)
                try {
                    frame(t)
                } catch (e: Throwable) {
                    Gl3.fail("frame: $e")
                    Log.e("WheeelWorld", "frame", e)
                }
                return
            }
            // The loop stops without reposting once the surface is gone or the view is hidden.
            // lastNanos is cleared at that point, so timing starts again from zero on the next
            // run.
            lastNanos = 0L
        }
    }

    private val view4 = FloatArray(16)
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
     * Built once and only read afterwards, so it can be passed where an identity matrix is needed
     * without being reset each time.
     */
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    private val lightPos = FloatArray(32)
    private val lightCol = FloatArray(24)
    private val buckets = HashMap<Long, MapMesh.Bucket>()
    private val bars = ArrayList<Ent>()
    private var sparkData = FloatArray(36496)
    private val scratch = FloatArray(4)
}
