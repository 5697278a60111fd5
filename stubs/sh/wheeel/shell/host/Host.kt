// Stand-in for React Native's host: its JavaScript runtime can't run on the JVM. It makes the
// React context and the Activity, loads WheeelPackage, calls @ReactMethods with converted
// arguments and a Promise, mounts view managers' views with their @ReactProps, and prints each
// resolve, reject and event sent to JavaScript, and each activity the app starts, as one line of
// JSON. It also stands in for the phone's media player, which plays any track file it is handed.
package sh.wheeel.shell.host

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.annotations.ReactProp
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import sh.wheeel.shell.WheeelPackage

class Host(private val print: (String) -> Unit = {}) {
    /** Every event sent to JavaScript, as {"event": name, "data": value}. */
    val events = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()

    val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    val ctx = object : BridgeReactContext(RuntimeEnvironment.getApplication()) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, m, a ->
                if (m.name == "emit") event(a[0] as String, a.getOrNull(1))
                null
            } as T
    }

    private val pkg = WheeelPackage()
    val modules: Map<String, NativeModule>
    val managers: Map<String, ViewManager<*, *>>

    /** Every media player the app made, in order. */
    val players = java.util.concurrent.CopyOnWriteArrayList<MediaPlayer>()

    /** The text-to-speech engines whose init a `device tts` line answered. */
    val engines = ArrayList<android.speech.tts.TextToSpeech>()

    init {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        AndroidKeyStore.install()
        activity.host = this
        ctx.onHostResume(activity)
        modules = pkg.createNativeModules(ctx).associateBy { it.name }
        managers = pkg.createViewManagers(ctx).associateBy { it.name }
    }

    /** The promise handed to a @ReactMethod; remembers how it settled. */
    inner class Reply(private val call: String) : Promise {
        @Volatile var settled = false
        @Volatile var value: Any? = null
        @Volatile var code: String? = null
        @Volatile var message: String? = null

        val json: JSONObject
            get() = JSONObject().put("call", call).apply {
                if (code != null) put("reject", JSONObject().put("code", code).put("message", message ?: JSONObject.NULL))
                else put("resolve", toJson(value))
            }

        override fun resolve(value: Any?) = settle(value, null, null)
        override fun reject(code: String, message: String?) = settle(null, code, message)
        override fun reject(code: String, throwable: Throwable?) = settle(null, code, throwable?.message)
        override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, message)
        override fun reject(throwable: Throwable) = settle(null, "error", throwable.message)
        override fun reject(throwable: Throwable, userInfo: WritableMap) = settle(null, "error", throwable.message)
        override fun reject(code: String, userInfo: WritableMap) = settle(null, code, null)
        override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = settle(null, code, throwable?.message)
        override fun reject(code: String, message: String?, userInfo: WritableMap) = settle(null, code, message)
        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
            settle(null, code ?: "error", message)
        @Deprecated("Deprecated in Java")
        override fun reject(message: String) = settle(null, "error", message)

        private fun settle(v: Any?, c: String?, m: String?) {
            if (settled) return
            value = v; code = c; message = m; settled = true
            print(json.toString())
        }
    }

    /** Calls Module.method with JSON arguments; a trailing Promise is supplied. Waits for it up to [waitMs]. */
    fun call(module: String, method: String, args: JSONArray = JSONArray(), waitMs: Long = 10_000): Reply {
        val target = modules[module] ?: throw IllegalArgumentException("no module $module")
        val m = target.javaClass.methods.firstOrNull { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
            ?: throw IllegalArgumentException("no @ReactMethod $module.$method")
        val reply = Reply("$module.$method")
        val params = m.parameterTypes.mapIndexed { i, t ->
            if (t == Promise::class.java) reply else fromJson(args.opt(i), t)
        }
        m.invoke(target, *params.toTypedArray())
        if (m.parameterTypes.lastOrNull() == Promise::class.java) await(reply, waitMs) else idle()
        return reply
    }

    /** Runs the main looper's due work until [reply] settles or [waitMs] of real time pass. */
    fun await(reply: Reply, waitMs: Long) {
        val end = System.currentTimeMillis() + waitMs
        while (true) {
            idle()
            if (reply.settled || System.currentTimeMillis() > end) return
            Thread.sleep(5)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [ms] pass on the main looper's clock: a render thread waiting for its vsync (World's GL
     *  thread) draws a frame at each frame of it. */
    fun pass(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end && ShadowVsync.frame()) idle()
        val left = end - SystemClock.uptimeMillis()
        if (left > 0) shadowOf(Looper.getMainLooper()).idleFor(left, TimeUnit.MILLISECONDS)
    }

    /** Creates a view manager's view, sets its @ReactProps and puts it into the Activity. */
    fun mount(manager: String, props: JSONObject): View {
        val vm = managers[manager] ?: throw IllegalArgumentException("no view manager $manager")
        val create = ViewManager::class.java.getDeclaredMethod("createViewInstance", ThemedReactContext::class.java)
        val view = create.apply { isAccessible = true }.invoke(vm, ThemedReactContext(ctx, activity)) as View
        for (m in vm.javaClass.methods) {
            val prop = m.getAnnotation(ReactProp::class.java) ?: continue
            if (props.has(prop.name)) m.invoke(vm, view, fromJson(props.get(prop.name), m.parameterTypes[1]))
        }
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view, ViewGroup.LayoutParams(-1, -1))
        mounted += view
        idle()
        return view
    }

    val mounted = ArrayList<View>()

    /** Answers the Activity's last permission request as its user would: [granted] allowed, the rest refused. */
    fun permit(granted: List<String>) {
        val req = shadowOf(activity).lastRequestedPermission ?: return
        shadowOf(activity.application).grantPermissions(*granted.toTypedArray())
        val results = IntArray(req.requestedPermissions.size) { if (req.requestedPermissions[it] in granted) 0 else -1 }
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results)
        idle()
    }

    /** Finishes the Activity last started for a result with [resultCode] and, when [action] is given, an Intent. */
    fun result(resultCode: Int, action: String?) {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return
        shadowOf(activity).receiveResult(started.intent, resultCode, action?.let { android.content.Intent(it) })
        idle()
    }

    /** One line of a calls file: `Module.method [args]`, `ViewManager {props}`, `wait <ms>`,
     *  `permit [granted permissions]` or `result <code> [action]`; `$files` is the files dir.
     *  Then prints each activity the app started. */
    fun line(text: String) {
        val t = text.trim()
        if (t.isEmpty() || t.startsWith("#")) return
        val name = t.substringBefore(' ')
        val rest = t.substringAfter(' ', "").trim().replace("\$files", ctx.filesDir.path)
        try {
            when {
                name == "wait" -> pass(rest.toLong())
                name == "permit" -> JSONArray(rest).let { a -> permit((0 until a.length()).map { a.getString(it) }) }
                name == "result" -> result(rest.substringBefore(' ').toInt(), rest.substringAfter(' ', "").ifEmpty { null })
                name == "device" -> Device.answer(this, rest)?.let(print)
                '.' in name -> call(name.substringBefore('.'), name.substringAfter('.'), if (rest.isEmpty()) JSONArray() else JSONArray(rest))
                else -> print(JSONObject().put("mounted", name).put("view", mount(name, JSONObject(rest.ifEmpty { "{}" })).javaClass.name).toString())
            }
        } catch (e: Exception) {
            val cause = (e as? java.lang.reflect.InvocationTargetException)?.targetException ?: e
            print(JSONObject().put("line", t).put("error", cause.toString()).toString())
        }
        while (true) print(started(shadowOf(activity).nextStartedActivity ?: return).toString())
    }

    /** An activity the app started: its action, data, type and package, and a chooser's intent. */
    private fun started(i: Intent): JSONObject = JSONObject().put("started", i.action)
        .put("data", i.data?.toString() ?: JSONObject.NULL).put("type", i.type ?: JSONObject.NULL)
        .put("package", i.component?.packageName ?: JSONObject.NULL).apply {
            @Suppress("DEPRECATION")
            val sent = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return@apply
            @Suppress("DEPRECATION")
            put("intent", started(sent).put("stream", sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.toString() ?: JSONObject.NULL))
        }

    private fun event(name: String, data: Any?) {
        val e = JSONObject().put("event", name).put("data", toJson(data))
        events += e
        print(e.toString())
    }

    companion object {
        fun toJson(v: Any?): Any = when (v) {
            null -> JSONObject.NULL
            is ReadableMap -> JSONObject().apply { for ((k, x) in v.toHashMap()) put(k, toJson(x)) }
            is ReadableArray -> JSONArray().apply { for (x in v.toArrayList()) put(toJson(x)) }
            else -> JSONObject.wrap(v) ?: v.toString()
        }

        fun fromJson(v: Any?, t: Class<*>): Any? = when {
            v == null || v == JSONObject.NULL -> null
            t == String::class.java -> v.toString()
            t == Double::class.javaPrimitiveType || t == Double::class.javaObjectType -> (v as Number).toDouble()
            t == Int::class.javaPrimitiveType || t == Int::class.javaObjectType -> (v as Number).toInt()
            t == Float::class.javaPrimitiveType || t == Float::class.javaObjectType -> (v as Number).toFloat()
            t == Boolean::class.javaPrimitiveType || t == Boolean::class.javaObjectType -> v as Boolean
            v is JSONObject -> JavaOnlyMap().apply {
                for (k in v.keys()) when (val x = v.get(k)) {
                    JSONObject.NULL -> putNull(k)
                    is Boolean -> putBoolean(k, x)
                    is Number -> putDouble(k, x.toDouble())
                    is String -> putString(k, x)
                    is JSONObject -> putMap(k, fromJson(x, ReadableMap::class.java) as ReadableMap)
                    is JSONArray -> putArray(k, fromJson(x, ReadableArray::class.java) as ReadableArray)
                }
            }
            v is JSONArray -> JavaOnlyArray().apply {
                for (i in 0 until v.length()) when (val x = v.get(i)) {
                    JSONObject.NULL -> pushNull()
                    is Boolean -> pushBoolean(x)
                    is Number -> pushDouble(x.toDouble())
                    is String -> pushString(x)
                    is JSONObject -> pushMap(fromJson(x, ReadableMap::class.java) as ReadableMap)
                    is JSONArray -> pushArray(fromJson(x, ReadableArray::class.java) as ReadableArray)
                }
            }
            else -> v
        }
    }
}
