package sh.wheeel.shell.bridge

import android.content.Context
import android.content.ContextWrapper
import android.view.MotionEvent
import java.util.IdentityHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * One capability's private bridge state: its own handle table and its own
 * single-thread executor.
 *
 * The id allocator starts at 1, so "h":0 never resolves to a live object.
 * A released or never-issued id is refused rather than resolved.
 */
class BridgeSession(
    val id: String,
    val allowed: List<String>,
    val reflect: Reflect,
) {
    /**
     * This is a daemon thread, so a session left open does not keep the process alive.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "wheeel-bridge-$id").apply { isDaemon = true }
    }

    private val byId = HashMap<Int, Any>()
    /**
     * This is keyed by identity, so two equal but distinct objects each get their own handle.
     */
    private val byObject = IdentityHashMap<Any, Int>()
    private var next = 1
    private val touches = ArrayDeque<Int>()
    private var contextWrapper: Context? = null

    @Synchronized
    fun put(o: Any): Int {
        // One handle per live object, by identity.
        byObject[o]?.let { return it }
        // The cap is checked after the reuse lookup, so re-putting an object already held still
        // succeeds at the cap.
        if (byId.size >= BridgeRules.MAX_HANDLES) throw BridgeRefusal(
            "refused: this capability holds ${BridgeRules.MAX_HANDLES} live handles; release some with android.release(h)",
        )
        // Release does not return a number to the pool, so a stale id is refused rather than
        // naming a newer object.
        val h = next++
        byId[h] = o
        byObject[o] = h
        return h
    }

    /** A touch as JSON: its action, coordinates, pointer count and time, plus a `$h`
     *  handle to a copy of the event; the oldest copies are released once
     *  MAX_TOUCHES of them are held. */
    @Throws(JSONException::class)
    fun touch(e: MotionEvent): JSONObject {
        val obj = JSONObject()
            .put("cls", MotionEvent::class.java.name)
            .put("action", e.actionMasked)
            .put("x", e.x.toDouble())
            .put("y", e.y.toDouble())
            .put("rawX", e.rawX.toDouble())
            .put("rawY", e.rawY.toDouble())
            .put("pointerCount", e.pointerCount)
            .put("eventTime", e.eventTime)
        // Any failure here leaves the plain description without a handle.
        runCatching {
            // This takes the same monitor as put and release, and it is reentrant. Evicting,
            // adding and recording happen as one step.
            synchronized(this) {
                // The 17th held copy evicts the first. If its handle was already released, the
                // release here does nothing.
                while (touches.size >= BridgeRules.MAX_TOUCHES) release(touches.removeFirst())
                // A copy is held because the framework may recycle the original after dispatch. If
                // put refuses at MAX_HANDLES, runCatching leaves obj without $h.
                val h = put(MotionEvent.obtain(e))
                touches.addLast(h)
                obj.put("\$h", h)
            }
        }
        return obj
    }

    @Synchronized
    fun get(h: Int): Any =
        byId[h] ?: throw BridgeRefusal("handle $h is not live in this capability (released, or never made here)")

    /** Like [get], but null instead of a refusal when the handle isn't live. */
    @Synchronized
    fun peek(h: Int): Any? = byId[h]

    @Synchronized
    fun release(h: Int) {
        // An unknown or already released id is a no-op.
        byId.remove(h)?.let { byObject.remove(it) }
    }

    /** One context wrapper per session, created on first use around the app's
     *  application context. */
    @Synchronized
    fun context(): Context {
        contextWrapper?.let { return it }
        return ContextWrapper(reflect.app.applicationContext).also { contextWrapper = it }
    }

    fun encode(v: Any?): Any? = reflect.encode(this, v)

    /** Tear down with the capability: stop the executor, empty the handle table and
     *  close what it held. */
    fun close() {
        // Queued tasks are dropped and the running one is interrupted before the table is emptied.
        executor.shutdownNow()
        // Drain under the lock and close outside it.
        val live = synchronized(this) {
            val out = byId.values.toList()
            byId.clear()
            byObject.clear()
            out
        }
        // Each close failure is swallowed, so one throwing object does not stop the rest.
        for (v in live) if (v is AutoCloseable) runCatching {
            // Contexts are never closed here.
            if (v !is Context) v.close()
        }
    }
}
