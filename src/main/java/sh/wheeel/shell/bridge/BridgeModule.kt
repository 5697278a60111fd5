package sh.wheeel.shell.bridge

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.util.Base64
import android.view.MotionEvent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import org.json.JSONArray
import org.json.JSONObject
import quavifen.SceneArt
import java.io.ByteArrayOutputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

fun describe(e: Throwable): String {
    var t: Throwable = e
    // Unwraps nested reflection wrappers, stopping where a cause is null.
    while (t is InvocationTargetException) t = t.cause ?: break
    if (t is BridgeRefusal) return t.message ?: "refused"
    return "${t.javaClass.name}: ${t.message ?: "(no message)"}"
}

/**
 * The generic native bridge. JS opens a session that allow-lists classes, drives reflection
 * through handles into the session heap, and receives proxy invocations as
 * `wheeelBridgeCallback` events.
 *
 *   JS                        native                  reflection
 *   open(allow[])         →   openSession             a Reflect with that allow-list
 *   construct/call/static →   newInstance/call/static reflect → a heap handle
 *   field/release         →   getField/setField/release
 *   makeCallback          →   makeCallback            a Proxy → callbacks to JS
 *   requestPermissions    →   PermissionAwareActivity.requestPermissions
 *   close                 →   closeSession            release the session
 *   Event.wheeelBridgeCallback                        a method ran on a Proxy
 *
 * Reflective ops run on the session executor or, when asked, on the UI thread. A handle is a
 * plain id into the session heap. The allow-list rules live in `Reflect` and `BridgeRules`.
 */
@Suppress("unused")
class BridgeModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx), ActivityEventListener {

  override fun getName(): String = "WheeelBridge"

  /** A `startActivityForResult` awaiting its result. */
  private class Pending(val session: BridgeSession, val promise: Promise)

  // Pending activityResults keyed by request code. Request codes are a base plus a
  // counter masked to 0xFF, so they stay in a small range.
  private val pendingResults = ConcurrentHashMap<Int, Pending>()

  private val requestCodes = AtomicInteger(0)

  init { ctx.addActivityEventListener(this) }

  override fun invalidate() {
    try { ctx.removeActivityEventListener(this) } catch (_: Throwable) {}
    for (id in BridgeSessions.all.keys.toList()) BridgeSessions.close(id)
    super.invalidate()
  }

  /** Open (or replace) a session allow-listing exactly these classes. */
  @ReactMethod
  fun openSession(session: String, allowedJson: String, promise: Promise) {
    try {
      val arr = JSONArray(allowedJson)
      val allowed = (0 until arr.length()).map { arr.getString(it) }
      BridgeSessions.close(session)
      BridgeSessions.all[session] =
          BridgeSession(session, allowed, Reflect(ctx, CapabilityDirs.nameOf(session)))
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject("bridge_error", "openSession: ${describe(e)}")
    }
  }

  @ReactMethod
  fun closeSession(session: String, promise: Promise) {
    BridgeSessions.close(session)
    promise.resolve(null)
  }

  @ReactMethod
  fun release(session: String, handle: Double, promise: Promise) {
    BridgeSessions.all[session]?.release(handle.toInt())
    promise.resolve(null)
  }

  @ReactMethod
  fun cacheDir(promise: Promise) {
    promise.resolve(CapabilityDirs.cacheRoot(ctx).absolutePath)
  }

  /**
   * Flip the whole host app into landscape (`on`=true) or restore its normal orientation
   * (`on`=false) by driving the host Activity's `requestedOrientation`. The first switch to
   * landscape remembers the original request and whether the app was in portrait. On revert an
   * app that was in portrait is forced to portrait first, and the original request is restored
   * 1500 ms later.
   */
  private var before: Int? = null
  private var wasPortrait = true
  @ReactMethod
  fun landscape(on: Boolean, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      val act = ctx.currentActivity
      if (act == null) { promise.resolve(null); return@runOnUiThread }
      if (on) {
        if (before == null) {
          before = act.requestedOrientation
          wasPortrait = act.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        }
        act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      } else {
        val restore = before ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        act.requestedOrientation = if (wasPortrait) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else restore
        // After forcing portrait, hand the orientation back to the original request.
        if (wasPortrait) act.window.decorView.postDelayed(
            { act.requestedOrientation = restore }, 1500)
        before = null
      }
      promise.resolve(null)
    }
  }

  /** Absolute path of the capability files root. */
  @ReactMethod
  fun filesDir(promise: Promise) {
    promise.resolve(CapabilityDirs.filesRoot(ctx).absolutePath)
  }

  /** `new C(args)` → a handle object. */
  @ReactMethod
  fun newInstance(session: String, cls: String, argsJson: String, onMain: Boolean, promise: Promise) =
      run(session, onMain, promise) { it.reflect.construct(it, cls, JSONArray(argsJson)) }

  @ReactMethod
  fun call(session: String, handle: Double, method: String, argsJson: String, onMain: Boolean, promise: Promise) =
      run(session, onMain, promise) { it.reflect.invoke(it, handle.toInt(), method, JSONArray(argsJson)) }

  @ReactMethod
  fun callStatic(session: String, cls: String, member: String, argsJson: String, onMain: Boolean, promise: Promise) =
      run(session, onMain, promise) { it.reflect.invokeStatic(it, cls, member, JSONArray(argsJson)) }

  @ReactMethod
  fun getField(session: String, targetJson: String, name: String, onMain: Boolean, promise: Promise) =
      run(session, onMain, promise) { it.reflect.readField(it, JSONObject(targetJson), name) }

  @ReactMethod
  fun setField(session: String, targetJson: String, name: String, valueJson: String, onMain: Boolean, promise: Promise) =
      run(session, onMain, promise) {
        it.reflect.writeField(it, JSONObject(targetJson), name, JSONArray("[$valueJson]").opt(0))
        "null"
      }

  /**
   * Capture a crop of the currently-rendered app and return it as a data URL, scaled to at most
   * [maxSide] px, entirely in-process via `AppShot`. Resolves null when there is no activity or
   * the capture fails.
   */
  @ReactMethod
  fun captureApp(x: Double, y: Double, w: Double, h: Double, maxSide: Double, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val act = ctx.currentActivity
        if (act == null) { promise.resolve(null); return@runOnUiThread }
        val crop = Rect(x.toInt(), y.toInt(), (x + w).toInt(), (y + h).toInt())
        AppShot.take(act, crop, maxSide.toInt()) { promise.resolve(it) }
      } catch (_: Throwable) { promise.resolve(null) }
    }
  }

  /**
   * Shrink a cached image's longest side to [maxSide] px and re-encode it as a JPEG data URL,
   * entirely in-process with the Android framework. Resolves null when the image can't be read.
   */
  @ReactMethod
  fun shrinkImage(path: String, maxSide: Double, promise: Promise) {
    Thread {
      var out: String? = null
      try {
        val decoded = BitmapFactory.decodeFile(path.removePrefix("file://"))
        if (decoded != null) {
          val long = max(decoded.width, decoded.height)
          val scale = if (maxSide > 0 && long > maxSide) maxSide.toFloat() / long else 1f
          val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(decoded,
                max(1, (decoded.width * scale).toInt()), max(1, (decoded.height * scale).toInt()), true)
          } else decoded
          // JPEG has no alpha, so flatten onto white — transparent regions would otherwise decode as black.
          val flat = Bitmap.createBitmap(scaled.width, scaled.height, Bitmap.Config.ARGB_8888)
          Canvas(flat).apply { drawColor(Color.WHITE); drawBitmap(scaled, 0f, 0f, null) }
          val buf = ByteArrayOutputStream()
          flat.compress(Bitmap.CompressFormat.JPEG, 88, buf)
          out = "data:image/jpeg;base64," + Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP)
        }
      } catch (_: Throwable) { out = null }
      promise.resolve(out)
    }.start()
  }

  /**
   * Merge images into one row JPEG (a data URL): each image is cut out to its largest salient
   * region and scaled to a common height, then placed side by side on white with a gap.
   * [listJson] is a JSON array of image data URLs; [height] is the common height in px,
   * clamped to 64..1024. Resolves null when no image could be decoded.
   */
  @ReactMethod
  fun joinImages(listJson: String, height: Double, promise: Promise) {
    Thread {
      var out: String? = null
      try {
        val arr = JSONArray(listJson)
        val h = height.toInt().coerceIn(64, 1024)
        val gap = h / 6
        val padded = ArrayList<Bitmap>()
        for (i in 0 until arr.length()) {
          val url = arr.optString(i)
          val comma = url.indexOf(',')
          val b64 = if (comma >= 0) url.substring(comma + 1) else url
          val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() ?: continue
          val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
          if (bmp != null) {
            // Keep the largest salient region and cut it out of its background.
            val subject = SceneArt.cutOut(SceneArt.largest(bmp))
            val w = max(1, subject.width * h / subject.height)
            padded.add(Bitmap.createScaledBitmap(subject, w, h, true))
          }
        }
        if (padded.isNotEmpty()) {
          val width = padded.sumOf { it.width } + gap * (padded.size + 1)
          val joined = Bitmap.createBitmap(width, h + gap * 2, Bitmap.Config.ARGB_8888)
          val canvas = Canvas(joined).apply { drawColor(Color.WHITE) }
          var x = gap
          for (b in padded) { canvas.drawBitmap(b, x.toFloat(), gap.toFloat(), null); x += b.width + gap }
          val buf = ByteArrayOutputStream()
          joined.compress(Bitmap.CompressFormat.JPEG, 88, buf)
          out = "data:image/jpeg;base64," + Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP)
        }
      } catch (_: Throwable) { out = null }
      promise.resolve(out)
    }.start()
  }

  /** The session context, encoded as a JSON string. */
  @ReactMethod
  fun context(session: String, promise: Promise) =
      run(session, onMain = false, promise) { Json.stringify(it.encode(it.context())) }

  /**
   * Mint a JVM Proxy implementing `iface` (e.g. "android.view.View$OnAttachStateChangeListener");
   * its `methods` fire a `wheeelBridgeCallback` event back into JS when invoked. Returns a callback handle.
   */
  @ReactMethod
  fun makeCallback(session: String, iface: String, methodsJson: String, promise: Promise) =
      run(session, onMain = false, promise) { s ->
        val cls = s.reflect.named(s, iface)
        if (!cls.isInterface)
            throw BridgeRefusal(
                "$iface is not an interface; a callback can implement interfaces only"
            )
        val arr = JSONArray(methodsJson)
        val wanted = (0 until arr.length()).map { arr.getString(it) }.toSet()
        // the proxy's handle is known only after `put` returns, so the handler reads it
        // from a one-slot box at invocation time
        val id = IntArray(1)
        val proxy = Proxy.newProxyInstance(cls.classLoader ?: javaClass.classLoader, arrayOf(cls)) { p, m, a ->
          // Object methods (equals/hashCode/toString) arrive too; answer them locally
          // without emitting a wheeelBridgeCallback.
          if (m.declaringClass == Any::class.java)
            return@newProxyInstance when (m.name) {
              "equals" -> p === a?.getOrNull(0)
              "hashCode" -> System.identityHashCode(p)
              "toString" -> "WheeelCallback(${cls.name})"
              else -> null
            }
          val listened = m.name in wanted
          if (listened) emitCallback(s, id[0], m.name, a)
          BridgeRules.callbackResult(m.returnType, listened, a)
        }
        id[0] = s.put(proxy)
        JSONObject()
          .put("\$h", id[0]).put("cls", cls.name).put("callbackId", id[0].toString())
          .toString()
      }

  /**
   * Fire an Intent with `startActivityForResult` and resolve with `{ resultCode, data }` as a
   * JSON string. `data` is the result Intent encoded against the session, like any other return
   * value, or null when no Intent came back.
   *
   * The resolve path is `onActivityResult` below; the start itself runs on the UI thread
   * against the current foreground activity.
   */
  @ReactMethod
  fun activityResult(session: String, intentHandle: Double, promise: Promise) {
    val s = BridgeSessions.all[session] ?: return promise.reject("bridge_error",
        "no bridge session '$session' (it was closed or never opened)")
    val intent = try {
      s.get(intentHandle.toInt()) as? android.content.Intent
          ?: throw BridgeRefusal("activityResult needs an android.content.Intent handle")
    } catch (e: Throwable) {
      return promise.reject("bridge_error", describe(e))
    }
    UiThreadUtil.runOnUiThread {
      val act = ctx.currentActivity
          ?: return@runOnUiThread promise.reject("bridge_error",
              "activityResult: there is no foreground activity to start the intent from")
      val code = 0x5700 + (requestCodes.getAndIncrement() and 0xFF)
      pendingResults[code] = Pending(s, promise)
      try {
        act.startActivityForResult(intent, code)
      } catch (e: Throwable) {
        pendingResults.remove(code)
        promise.reject("bridge_error", "activityResult: ${describe(e)}")
      }
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val p = pendingResults.remove(requestCode) ?: return
    try {
      val out = JSONObject().put("resultCode", resultCode)
      out.put("data", if (data == null) JSONObject.NULL else p.session.encode(data))
      p.promise.resolve(out.toString())
    } catch (e: Throwable) { p.promise.reject("bridge_error", "activityResult: ${describe(e)}") }
  }

  override fun onNewIntent(intent: Intent) {}

  /**
   * Request runtime permissions through the host Activity. Resolves with a JSON object mapping each
   * `android.permission.X` to whether it is granted after the request — the result is always in the
   * payload, not a rejection, so a caller's try/catch never swallows a denial. Shares the
   * request-code counter with `activityResult`.
   */
  @ReactMethod
  fun requestPermissions(permsJson: String, promise: Promise) {
    val perms: List<String> = try {
      val arr = JSONArray(permsJson)
      (0 until arr.length()).map { arr.getString(it) }
    } catch (e: Throwable) {
      return promise.reject("bridge_error", "requestPermissions: ${describe(e)}")
    }
    fun result(): String {
      val out = JSONObject()
      for (p in perms) out.put(p, granted(p))
      return out.toString()
    }
    if (perms.isEmpty() || perms.all { granted(it) }) return promise.resolve(result())
    UiThreadUtil.runOnUiThread {
      val act = ctx.currentActivity
      if (act !is PermissionAwareActivity)
        return@runOnUiThread promise.resolve(result()) // can't prompt; report as-is
      val code = 0x5800 + (requestCodes.getAndIncrement() and 0xFF)
      val listener = PermissionListener { reqCode, _, _ ->
        if (reqCode != code) return@PermissionListener false
        promise.resolve(result())
        true
      }
      try {
        act.requestPermissions(perms.toTypedArray(), code, listener)
      } catch (e: Throwable) {
        promise.reject("bridge_error", "requestPermissions: ${describe(e)}")
      }
    }
  }

  private fun granted(perm: String): Boolean =
      ctx.checkSelfPermission(perm) == android.content.pm.PackageManager.PERMISSION_GRANTED

  /** Run a reflective op on the UI thread or the session executor; resolve with its string result or reject. */
  private fun run(
      session: String, onMain: Boolean, promise: Promise, op: (BridgeSession) -> String) {
    val s = BridgeSessions.all[session]
    if (s == null) {
      promise.reject("bridge_error", "no bridge session '$session' (it was closed or never opened)")
      return
    }
    val task = Runnable {
      try { promise.resolve(op(s)) } catch (e: Throwable) {
        promise.reject("bridge_error", describe(e))
      }
    }
    if (onMain) UiThreadUtil.runOnUiThread(task)
    else
        try {
          s.executor.execute(task)
        } catch (_: RejectedExecutionException) {
          promise.reject("bridge_error", "bridge session '$session' is closed")
        }
  }

  /** Notify the JS listener whose callback this proxy handles — a plain RN event. */
  private fun emitCallback(s: BridgeSession, id: Int, method: String, args: Array<Any?>?) {
    if (BridgeSessions.all[s.id] !== s) return // a closed session never reaches JS
    try {
      val encoded = JSONArray()
      args?.forEach {
        encoded.put(runCatching { if (it is MotionEvent) s.touch(it) else s.encode(it) }
            .getOrDefault(JSONObject.NULL))
      }
      val map =
          Arguments.createMap().apply {
            putString("session", s.id)
            putString("callbackId", id.toString())
            putString("method", method)
            putString("argsJson", encoded.toString())
          }
      ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("wheeelBridgeCallback", map)
    } catch (_: Throwable) { /* JS side gone — drop the event */ }
  }
}
