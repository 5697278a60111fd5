package quavifen

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Choreographer
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max

class World(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {
    private var gl: Handler? = null
    private var lastNanos = 0L
    private var ready = false
    private var thread: HandlerThread? = null
    private val ents = LinkedHashMap<String, Ent>()
    private lateinit var grid: Physics3.Grid
    private val events = ArrayList<String>()
    private var ctrlId: String = ""
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var context3: EGLContext = EGL14.EGL_NO_CONTEXT
    private var surface: EGLSurface = EGL14.EGL_NO_SURFACE
    private var viewW = 1
    private var viewH = 1
    @Volatile private var shown = false
    private val frameCall = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // Once hidden, the callback stops re-posting itself.
            if (!shown) return
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    // A door stays held while the controlled entity is near it; a solid body in the doorway keeps it from closing.
    private fun door(d: Door, dt: Float) {
        val ent = ents[ctrlId]
        val cx = (d.i + 0.5f) * grid.cell
        val cz = (d.j + 0.5f) * grid.cell
        // Nearness is a square of 1.4 cells on each axis; each near frame resets hold to 2.5 s.
        d.hold = if (ent != null && abs(ent.x - cx) < grid.cell * 1.4f
            && abs(ent.z - cz) < grid.cell * 1.4f) 2.5f else d.hold - dt
        val held = d.hold > 0f
        val blocked = !held && ents.values.any {
            it.body == 1
                && abs(it.x - cx) < grid.cell * 0.5f + it.radius
                && abs(it.z - cz) < grid.cell * 0.5f + it.radius
        }
        // Moves at 1.8 per second toward open while held or blocked, else toward shut; at dt 0.016
        // that is about 0.029 per frame, about 0.56 s end to end.
        d.open = (d.open + (if (!held && !blocked) -dt else dt) * 1.8f).coerceIn(0f, 1f)
        grid.door[grid.at(d.i, d.j)] = d.open
        // The event and noise fire only when open crosses 0.85, not every frame.
        val isOpen = d.open >= 0.85f
        if (isOpen != d.was) {
            d.was = isOpen
            events.add(JSONObject().put("t", "door").put("x", cx.toDouble()).put("z", cz.toDouble()).put("open", isOpen).toString())
            noiseAt("door", cx, cz, 0.8f)
        }
    }

    private fun event(t: String, a: String, b: String?, what: String?) {
        // Once 64 events are queued, further ones are dropped.
        if (events.size >= 64) return
        val obj = JSONObject().put("t", t).put("a", a)
        if (b != null) obj.put("b", b)
        if (what != null) obj.put("what", what)
        events.add(obj.toString())
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        if (thread == null) {
            thread = HandlerThread("wheeel-world").apply { start() }
            gl = Handler(thread!!.looper)
        }
        gl?.post {
            try {
                open(st, w, h)
            } catch (e: Throwable) {
                Gl3.fail("open: $e")
                Log.e("WheeelWorld", "open", e)
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        gl?.post {
            // Clamped to 1 so a zero-size surface never yields a zero dimension.
            viewW = max(1, w)
            viewH = max(1, h)
            targets()
        }
    }

    /**
     * Returning true lets TextureView release the SurfaceTexture, so this waits up to 500 ms for
     * the GL thread to drop its EGL surface first; on timeout or interrupt it returns anyway.
     */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        val latch = CountDownLatch(1)
        val gl = gl ?: return true
        gl.post {
            try {
                if (surface != EGL14.EGL_NO_SURFACE) {
                    // The context stays current with no surface, so it survives until a new
                    // surface arrives.
                    EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, context3)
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
        shown = visibility == View.VISIBLE
        if (shown) {
            gl?.post {
                lastNanos = 0L
                Choreographer.getInstance().removeFrameCallback(frameCall)
                // Removing first keeps the callback from being registered twice when shown
                // repeatedly.
                Choreographer.getInstance().postFrameCallback(frameCall)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val thread = thread ?: return
        gl?.post {
            try {
                if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                    if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, surface)
                    if (context3 != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(eglDisplay, context3)
                }
            } catch (e: Throwable) {
            }
            surface = EGL14.EGL_NO_SURFACE
            context3 = EGL14.EGL_NO_CONTEXT
            ready = false
            // Quit is queued after the EGL teardown, so that teardown still runs.
            thread.quitSafely()
        }
        // Cleared at once so later callbacks post nothing to the quitting thread.
        this.thread = null
        gl = null
    }
}
