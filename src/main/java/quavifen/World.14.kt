package quavifen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.opengl.EGL14
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES30
import android.opengl.Matrix
import android.os.Handler
import android.util.Log
import android.view.TextureView
import android.widget.FrameLayout
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// Part 15 of 18 of the World class: the per-frame update, camera placement and
// texture helpers. Members used here that are declared elsewhere:
// private fun weaponDraw()
// private fun painDraw()
// private fun weaponStep(dt: Float, turned: Float, tilted: Float)
// private fun step(dtReal: Float)
// private fun targets()
// private fun draw()
// class Chase
// class Ent
// private class Pain
// private class Splat
class World(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {

    private class Texture(val kind: String, val frames: List<Bitmap>) {
        var ids: IntArray? = null
    }

    private val lock = Any()
    private lateinit var main: Handler
    private val textures = HashMap<String, Texture>()
    private val ents = LinkedHashMap<String, Ent>()
    private val trash = ArrayList<Gl3.Mesh>()
    private lateinit var grid: Physics3.Grid
    private var hasMap = false
    private val events = ArrayList<String>()
    private var fog = 0f
    @Volatile private var listener: Scene.Listener? = null
    @Volatile private var running = false
    private var maxScale = 0f
    private var lastNanos = 0L
    private var fpsAcc = 0f
    private var fpsN = 0
    private var dbg = 0
    private var halfFloat = false
    @Volatile private var statFps = 0f
    @Volatile private var statDraws = 0
    @Volatile private var statTris = 0
    @Volatile private var statLights = 0
    private var logEvery = 0
    private var slowFrames = 0
    private var fastFrames = 0
    private var msDraw = 0f
    private var msSwap = 0f
    private var msN = 0
    private var camMode = "action"
    private var camId = ""
    private var camHeight = 1.5f
    private var camDistance = 4f
    private var fov = 0f
    private var fovNow = 0f
    private var camPitch = 0f
    private var camYaw = 0f
    private var camSpin = 0f
    private var camBob = 0f
    private val camAt = floatArrayOf(0f, 0f, 0f)
    private val camLook = floatArrayOf(0f, 0f, 0f)
    private var camLookId = ""
    private val eye = floatArrayOf(0f, 0f, 0f)
    private val fwd = floatArrayOf(0f, 0f, 0f)
    private var eyeYaw = 0f
    private var eyePitch = 0f
    private var lookPitch = 0f
    private var bobPhase = 0f
    private var hitYaw = 0f
    private var kick = 0f
    private var fallRoll = 0f
    private var flashLeft = 0f
    private var shakeLeft = 0f
    private var wFireLeft = 0f
    private var downT = -1f
    private var stillT = 0f
    private var lastTurn = 0f
    private var lastTilt = 0f
    private var lowHealth = 0f
    private var wPosted = false
    private var ctrlId = ""
    private var ctrlType = ""
    private var wImage = ""
    private var painDrawn = ""
    private val pains = ArrayList<Pain>()
    private val splats = ArrayList<Splat>()
    private var ready = false
    private var eglDisplay: EGLDisplay? = null
    private var surface: EGLSurface? = null
    private var viewW = 0
    private var viewH = 0
    private var scale = 0f
    private val view4 = FloatArray(16)
    private val proj = FloatArray(16)
    private val viewProj = FloatArray(16)
    private val lookM = FloatArray(16)

    private fun frame(t: Long) {
        // The first frame after lastNanos is 0 gets dt = 0, so no timer or simulation step
        // advances on it.
        val dt = if (lastNanos == 0L) 0f else (t - lastNanos) / 1_000_000_000f
        lastNanos = t
        // lastNanos is updated before this early return, so the first frame after the surface is
        // ready measures dt from the previous callback instead of from a stale time.
        if (!ready || surface == EGL14.EGL_NO_SURFACE) return
        if (dt > 0f) {
            fpsAcc += dt; fpsN++
            if (fpsN >= 30) {
                val prev = dbg
                // The debug property is reread once per 30-frame window through reflection; any
                // failure or non-number yields 0, which clears every debug bit.
                dbg = try {
                    (Class.forName("android.os.SystemProperties")
                        .getMethod("get", String::class.java)
                        .invoke(null, "debug.wheeel.world") as String).toIntOrNull() ?: 0
                } catch (_: Throwable) { 0 }
                // Only a change in bit 8 rebuilds the targets: halfFloat is on while the bit is
                // clear.
                if (((dbg xor prev) and 8) != 0) { halfFloat = (dbg and 8) == 0; targets() }
                // Bits 0x20 and 0x40 pin the scale (0x20 gives 1, otherwise 0.5), and the counters
                // reset so auto-scaling resumes fresh once the bits clear.
                if ((dbg and 0x60) != 0) {
                    val want = if ((dbg and 0x20) != 0) 1f else 0.5f
                    if (scale != want) { scale = want; targets() }
                    slowFrames = 0; fastFrames = 0
                }
                // avg is the mean frame time over the window, e.g. 0.02 s gives statFps 50.
                val avg = fpsAcc / fpsN
                statFps = 1f / avg
                fpsAcc = 0f; fpsN = 0
                if ((dbg and 128) != 0) {
                    val pc = ents[ctrlId]
                    // Yaw is wrapped into [0, 360): -30 becomes 330.
                    if (pc != null) Log.i("WheeelWorld", "at ${pc.x} ${pc.z} yaw ${((pc.yaw % 360f) + 360f) % 360f} running $running")
                }
                if ((dbg and 128) != 0) {
                    val pc = ents[ctrlId]
                    if (pc != null) {
                        val fs = ents.values.filter { it.chase?.seeing == true }
                            .sortedBy { (it.x - pc.x) * (it.x - pc.x) + (it.z - pc.z) * (it.z - pc.z) }
                        Log.i("WheeelWorld", "foes ${fs.size}" + fs.take(3).joinToString("") { " ${it.id} ${it.x} ${it.z}" })
                    }
                }
                logEvery++
                if (logEvery >= 10) {
                    logEvery = 0
                    // max(1, msN) keeps the averages finite when no frame was timed.
                    Log.i("WheeelWorld", "fps ${Math.round(statFps)} scale $scale draws $statDraws tris ${statTris} things ${ents.size} lights ${statLights} drawMs ${msDraw / max(1, msN)} swapMs ${msSwap / max(1, msN)}")
                    msDraw = 0f; msSwap = 0f; msN = 0
                }
                // 0.024 s is about 42 fps and 0.0175 s about 57 fps; windows in between reset both
                // streaks.
                if (avg > 0.024f) { slowFrames++; fastFrames = 0 }
                else if (avg < 0.0175f) { fastFrames++; slowFrames = 0 }
                else { slowFrames = 0; fastFrames = 0 }
                if ((dbg and 96) == 0) {
                    // Two slow windows in a row drop the scale by 0.1 down to 0.6, and eight fast
                    // ones raise it by 0.08 up to maxScale, so shrinking reacts faster than
                    // growing.
                    if (slowFrames >= 2 && scale > 0.6f) { scale = max(0.6f, scale - 0.1f); slowFrames = 0; targets() }
                    else if (fastFrames >= 8 && scale < maxScale) { scale = min(maxScale, scale + 0.08f); fastFrames = 0; targets() }
                }
            }
        }
        val tDraw = System.nanoTime()
        var pending: String? = null
        synchronized(lock) {
            // Meshes queued in trash are freed here, under the lock and before drawing.
            for (m in trash) m.free()
            trash.clear()
            // Only the simulation step is capped at 50 ms; the timers below use the raw dt.
            val d = min(dt, 0.05f)
            if (running && d > 0f) step(d)
            if (flashLeft > 0f) flashLeft -= dt
            if (shakeLeft > 0f) shakeLeft -= dt
            // kick decays toward 0, and the factor clamps to 0 once dt reaches 1/9 s.
            kick *= max(0f, 1f - 9f * dt)
            if (wFireLeft > 0f) wFireLeft -= dt
            // downT is -1 while not down; once it is set to 0 or more it counts up every frame.
            if (downT >= 0f) downT += dt
            // stillT grows while horizontal speed stays under 0.3 and resets otherwise.
            ents[ctrlId]?.let { stillT = if (hypot(it.vx.toDouble(), it.vz.toDouble()) < 0.3) stillT + dt else 0f }
            weaponStep(dt, lastTurn, lastTilt)
            // Turn and tilt input is consumed once per frame.
            lastTurn = 0f; lastTilt = 0f
            if (wImage.isNotEmpty() || painDrawn.isNotEmpty() || pains.isNotEmpty() || splats.isNotEmpty() || lowHealth > 0f) {
                // wPosted keeps this from queuing another draw on the main thread while one is
                // already pending.
                if (!wPosted) {
                    wPosted = true
                    main.post { weaponDraw(); painDraw() }
                }
            }
            look(dt)
            draw()
            if (events.isNotEmpty()) {
                // Events are joined into one bracketed list, e.g. "a" and "b" become "[a,b]", and
                // cleared under the lock.
                pending = events.joinToString(",", "[", "]")
                events.clear()
            }
        }
        // With bit 1 set, glFinish makes drawMs include the time for the GPU to finish, not just
        // command submission.
        if ((dbg and 1) != 0) GLES30.glFinish()
        val tFlush = System.nanoTime()
        EGL14.eglSwapBuffers(eglDisplay, surface)
        val tSwap = System.nanoTime()
        msDraw += (tFlush - tDraw) / 1e6f
        msSwap += (tSwap - tFlush) / 1e6f
        msN++
        val l = listener
        val json = pending
        if (json != null && l != null) {
            // Events reach the listener on the main thread; any exception it throws is logged, not
            // rethrown.
            main.post { try { l.onEvents(json) } catch (t: Throwable) { Log.w("WheeelWorld", "onEvents", t) } }
        }
    }

    private fun smooth01(x: Float): Float {
        val v = x.coerceIn(0f, 1f)
        // Smoothstep: 0.25 maps to 0.15625 and 0.5 to 0.5.
        return v * v * (3f - 2f * v)
    }

    private fun look(dt: Float) {
        val pc = ents[camId]
        val tx: Float
        val ty: Float
        val tz: Float
        // With no thing under camId, the camera targets the camAt point.
        if (pc != null) { tx = pc.x; ty = pc.y; tz = pc.z } else { tx = camAt[0]; ty = camAt[1]; tz = camAt[2] }
        // camera rig: eye position and aim from the chosen mode (target = the camId thing, or the at point)
        var yaw: Float
        var pitch: Float
        when (camMode) {
            "first" -> {
                yaw = if (pc != null) pc.yaw else camYaw
                pitch = lookPitch + camPitch
                var bobX = 0f
                if (pc != null && pc.ground) {
                    val b = sin((bobPhase * 2.2f).toDouble()).toFloat()
                    // The bob offset peaks at 0.045 times camBob.
                    bobX = 0.045f * b * camBob
                }
                eye[0] = tx; eye[1] = ty + camHeight + bobX; eye[2] = tz
                if (downT >= 0f) {
                    // Over 0.9 s the eye sinks to 0.3 above the target, pitches down 25 degrees
                    // and rolls 35 degrees.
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
                    // The camera turns toward the target heading at up to 360 degrees per second.
                    camYaw = Physics3.turnToward(camYaw, pc.yaw, 360f * dt)
                }
                yaw = camYaw
                // The camera always looks at least 8 degrees downward, adjusted by half of
                // lookPitch.
                pitch = -kotlin.math.abs(camPitch).coerceAtLeast(8f) + lookPitch * 0.5f
                val fs = Physics3.direction(yaw, pitch)
                val ay = ty + camHeight
                var dist = camDistance
                // pull the eye in front of walls between it and the target
                if (hasMap) {
                    // The ray is cast back from the target's eye height with a 0.3 margin, and the
                    // eye never comes closer than 0.4.
                    val hit = Physics3.ray(grid, tx, ay, tz, -fs[0], -fs[1], -fs[2], camDistance + 0.3f)
                    if (hit.kind != 0) dist = (hit.dist - 0.3f).coerceAtLeast(0.4f)
                }
                eye[0] = tx - fs[0] * dist; eye[1] = ay - fs[1] * dist; eye[2] = tz - fs[2] * dist
            }
            "top" -> {
                yaw = camYaw
                // Pitch stays between -89 and -29 degrees.
                pitch = -89f + camPitch.coerceIn(0f, 60f)
                val fs = Physics3.direction(yaw, pitch)
                eye[0] = tx - fs[0] * camHeight; eye[1] = ty - fs[1] * camHeight; eye[2] = tz - fs[2] * camHeight
            }
            "orbit" -> {
                // orbit around the target: yaw advances by camSpin per second and the
                // eye sits camDistance back along the view direction
                yaw = camYaw + camSpin * dt
                // Storing yaw back lets the spin build up from frame to frame.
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
        // The roll is cleared whenever the down timer is not running.
        if (downT < 0f) fallRoll = 0f
        var ey = yaw + hitYaw
        // Clamping pitch keeps the view direction from lining up with the (0, 1, 0) up vector.
        var ep = (pitch + kick).coerceIn(-89f, 89f)
        if (shakeLeft > 0f) {
            // Shake is capped at 0.1 units of eye jitter and about ±0.6 degrees of yaw.
            val m = 0.25f * shakeLeft.coerceAtMost(0.4f)
            eye[0] += (Math.random().toFloat() - 0.5f) * m; eye[1] += (Math.random().toFloat() - 0.5f) * m
            ey += (Math.random().toFloat() - 0.5f) * m * 12f
        }
        eyeYaw = ey; eyePitch = ep
        Physics3.direction(ey, ep, fwd)
        if (fallRoll == 0f) Matrix.setLookAtM(view4, 0, eye[0], eye[1], eye[2], eye[0] + fwd[0], eye[1] + fwd[1], eye[2] + fwd[2], 0f, 1f, 0f)
        else {
            // roll: tilt the up vector sideways by fallRoll
            val rr = Math.toRadians(fallRoll.toDouble())
            val hr = Math.toRadians(ey.toDouble())
            val hc = cos(hr).toFloat(); val hs = sin(hr).toFloat()
            // At a 35-degree roll the up vector keeps a y of cos 35 ≈ 0.82, with the rest tipped
            // along the heading.
            val upx = (sin(rr) * hc).toFloat(); val upy = cos(rr).toFloat(); val upz = (sin(rr) * hs).toFloat()
            Matrix.setLookAtM(view4, 0, eye[0], eye[1], eye[2], eye[0] + fwd[0], eye[1] + fwd[1], eye[2] + fwd[2], upx, upy, upz)
        }
        // FOV eases toward its target at a rate of 8 per second; a dt of 0.125 s or more snaps it
        // there.
        fovNow += (fov - fovNow) * (dt * 8f).coerceIn(0f, 1f)
        // Denser fog pulls in the far plane: fog 0.05 gives 100, clamped to 20..400.
        val far = if (fog > 0.0005f) (5f / fog).coerceIn(20f, 400f) else 400f
        Matrix.perspectiveM(proj, 0, fovNow, viewW.toFloat() / viewH, 0.06f, far)
        Matrix.multiplyMM(viewProj, 0, proj, 0, view4, 0)
        // inverse view: the camera's world matrix
        Matrix.invertM(lookM, 0, view4, 0)
    }

    private fun texId(key: String): Int {
        // Empty keys and keys starting with "#" have no texture and return 0.
        if (key.isEmpty() || key.startsWith("#")) return 0
        val c = key.lastIndexOf(':')
        // "wall:3" selects frame 3 of "wall"; a colon at index 0 is kept as part of the name, and
        // a frame that is not a number becomes 0.
        val id = if (c > 0) key.substring(0, c) else key
        val frame = if (c > 0) key.substring(c + 1).toIntOrNull() ?: 0 else 0
        return texOf(id, frame)
    }

    private var standIn = 0
    private fun standInTex(): Int {
        // A cached value of 0 means the figure has not been built yet.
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
        if (ids == null) {
            // GL textures are created on first use, one per frame; the second argument is true
            // only for the "textures" kind.
            ids = IntArray(t.frames.size) { Gl3.texture(t.frames[it], t.kind == "textures") }
            t.ids = ids
        }
        // Frames wrap in both directions: with 4 frames, 5 maps to 1 and -1 to 3.
        return ids[((frame % ids.size) + ids.size) % ids.size]
    }
}
