package quavifen

import android.content.Context
import android.view.TextureView
import android.widget.FrameLayout
import kotlin.math.min
import org.json.JSONObject

class World(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {
    private val lock = Any()

    private val rigs = HashMap<String, Rig>()
    private val meshData = HashMap<String, FloatArray>()
    private val meshes = HashMap<String, Gl3.Mesh>()
    private val trash = ArrayList<Gl3.Mesh>()
    private var boxesStale = false

    private var camMode = "orbit"
    private var kick = 0f
    private var camId = ""
    private var camHeight = 0f
    private var camDistance = 0f
    private var fov = 0f
    private var camBob = 0f
    private var camYaw = 0f
    private var camPitch = 0f
    private var camSpin = 0f
    private val camAt = floatArrayOf(0f, 0f, 0f)
    private val camLook = floatArrayOf(0f, 0f, 0f)
    private var camLookId = ""

    private var ctrlId = ""
    private var downT = -1f

    private val model = FloatArray(16)

    private class Clip(val len: Float, val loop: Boolean, val keys: HashMap<Int, FloatArray>)

    private class Rig(val parts: List<Part>, val clips: HashMap<String, Clip>)

    private fun set(e: Ent, o: JSONObject) {
        if (o.has("kind")) e.kind = o.optString("kind")
        val nx = setF(o, "x", e.x)
        val ny = setF(o, "y", e.y)
        val nz = setF(o, "z", e.z)
        val lag = o.optDouble("ms", 0.0).toFloat()
        // Only a call that names x, y or z with a positive "ms" glides. The budget is kept in
        // seconds, so "ms": 250 gives gLeft 0.25.
        if (lag > 0 && e.body != 1 && (o.has("x") || o.has("y") || o.has("z"))) {
            // A position change with a budget: slide there. Dynamic bodies snap —
            // their x/y/z are where the world put them, not where to push them.
            e.gx = nx; e.gy = ny; e.gz = nz; e.gLeft = lag / 1000
        } else {
            e.x = nx; e.y = ny; e.z = nz
            // A placement without a budget also cancels any glide still running.
            if (o.has("x") || o.has("y") || o.has("z")) e.gLeft = 0f
        }
        e.yaw = setF(o, "yaw", e.yaw)
        e.pitch = setF(o, "pitch", e.pitch)
        e.roll = setF(o, "roll", e.roll)
        e.w = setF(o, "w", e.w)
        e.h = setF(o, "h", e.h)
        e.d = setF(o, "d", e.d)
        // "size" wins over any "w", "h" or "d" in the same call.
        if (o.has("size")) {
            val s = setF(o, "size", 1f)
            e.w = s; e.h = s; e.d = s
        }
        if (o.has("color")) {
            val hex = o.optString("color")
            // An unreadable color falls back to -1, which has alpha 255, so alpha becomes 1.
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
                // A bare number becomes a one-frame sequence, so "walk": 3 is the same as [3].
                seqs[k] = if (arr != null) IntArray(arr.length()) { arr.optInt(it) } else intArrayOf(a.optInt(k))
            }
            e.anim = seqs
        }
        if (o.has("state")) {
            val s = o.optString("state")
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
            // This runs after the die voice, so the sound plays at the spot where the body now
            // stays.
            if (s == "die" || s == "dead") { // a body is only a body: it keeps its place
                e.chase = null; e.body = 0; e.solid = false; e.sensor = false
                e.vx = 0f; e.vz = 0f; e.shadow = false; e.light = null
            }
        }
        e.glow = setF(o, "glow", e.glow).coerceIn(0f, 4f)
        if (o.has("light")) e.light = o.optJSONObject("light")?.let { lightOf(it) }
        if (o.has("body")) {
            val was = e.body
            e.body = when (o.optString("body")) { "static" -> 2; "dynamic" -> 1; "kinematic" -> 3; else -> 0 }
            // Turning a body into static or out of static both change the static set.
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
                // Any call that carries a gun block refills the magazine, not just the first one.
                gun.ammo = gun.mag
                gun.reload = g.optDouble("reload", gun.reload.toDouble()).toFloat().coerceIn(0.3f, 10f)
                gun.damage = g.optDouble("damage", gun.damage.toDouble()).toFloat()
                gun.spread = g.optDouble("spread", gun.spread.toDouble()).toFloat().coerceIn(0f, 30f)
                c.gun = gun
                // Side depends only on the id's hash parity, so it stays the same for a given id
                // across calls.
                c.side = if ((e.id.hashCode() and 1) == 0) 1f else -1f
            }
            c
        }
        if (o.has("armor")) e.armor = setF(o, "armor", e.armor).coerceIn(0f, 0.95f)
        if (o.has("hp")) {
            e.hp = setF(o, "hp", e.hp)
            // Hp lifts hpMax only when no hpMax is given and hp is above it, so healing past the
            // cap raises the cap.
            if (!o.has("hpMax") && e.hpMax < e.hp) e.hpMax = e.hp
        }
        if (o.has("hpMax")) e.hpMax = setF(o, "hpMax", e.hpMax)
        if (o.has("voice")) {
            val v = o.opt("voice")
            e.voice = when (v) {
                is String -> VOICES[v]
                is JSONObject -> v.keys().asSequence().associateWith { k -> v.optString(k) }
                else -> null
            }
        }
        e.spin = setF(o, "spin", e.spin)
        e.bob = setF(o, "bob", e.bob)
        // A non-numeric ttl reads as -1.
        if (o.has("ttl")) e.ttl = setF(o, "ttl", -1f)
        if (o.has("fade")) e.fade = o.optBoolean("fade")
        if (o.has("hide")) e.hide = o.optBoolean("hide")
        if (o.has("shadow")) e.shadow = o.optBoolean("shadow")
        if (o.has("model")) e.model = o.optString("model")
        if (o.has("rig")) e.rig = o.optString("rig")
        e.spec = setF(o, "shine", e.spec).coerceIn(0f, 2f)
    }

    fun model(name: String, obj: String) {
        // A failed or empty parse leaves any earlier model under this name in place.
        val data = try { Models.obj(obj) } catch (e: Throwable) { FloatArray(0) }
        if (data.isEmpty()) return
        synchronized(lock) {
            meshData["m:$name"] = data
            // The old mesh goes to trash rather than being dropped, and the new data replaces it
            // under the same key.
            meshes.remove("m:$name")?.let { trash.add(it) }
        }
    }

    fun rig(name: String, json: String) {
        val o = obj(json)
        val parts = o.optJSONArray("parts") ?: return
        val list = ArrayList<Part>()
        val index = HashMap<String, Int>()
        // Only the first 24 entries are read. Skipped non-objects still use up a slot.
        for (i in 0 until min(parts.length(), 24)) {
            val p = parts.optJSONObject(i) ?: continue
            val size = rigV3(p.optJSONArray("size"), 0.2f, 0.4f, 0.2f)
            val color = floatArrayOf(1f, 1f, 1f, 1f)
            rgb(p.optString("color", "#b0b0b0"), color)
            // The index is recorded before the part is added, so a parent must come earlier in the
            // list or it gets -1. A repeated name points later lookups at the later part.
            index[p.optString("name")] = list.size
            // The default offset hangs the part below its joint by half its height, so a size y of
            // 0.4 gives an offset of -0.2.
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
                        // Keys for parts not in the index are ignored.
                        val idx = index[pname] ?: continue
                        val arr = km.optJSONArray(pname) ?: continue
                        // Each keyframe takes four floats. Rows that are not arrays stay zero, and
                        // missing values read as 0.
                        val data = FloatArray(arr.length() * 4)
                        for (k in 0 until arr.length()) {
                            val kf = arr.optJSONArray(k) ?: continue
                            for (c in 0..3) data[k * 4 + c] = kf.optDouble(c, 0.0).toFloat()
                        }
                        frames[idx] = data
                    }
                }
                // The length is at least 0.05. Looping defaults to on only for "idle" and "walk".
                clips[clipName] = Clip(
                    clip.optDouble("len", 1.0).toFloat().coerceAtLeast(0.05f),
                    clip.optBoolean("loop", clipName == "idle" || clipName == "walk"),
                    frames
                )
            }
        }
        // The rig is built outside the lock and put in place in one step.
        synchronized(lock) { rigs[name] = Rig(list, clips) }
    }

    private fun rigV3(a: org.json.JSONArray?, x: Float, y: Float, z: Float) =
        floatArrayOf(a?.optDouble(0, x.toDouble())?.toFloat() ?: x, a?.optDouble(1, y.toDouble())?.toFloat() ?: y, a?.optDouble(2, z.toDouble())?.toFloat() ?: z)

    fun camera(json: String) {
        val o = obj(json)
        synchronized(lock) {
            if (o.has("mode")) camMode = o.optString("mode")
            if (o.has("id")) camId = o.optString("id")
            camHeight = o.optDouble("height", camHeight.toDouble()).toFloat()
            camDistance = o.optDouble("distance", camDistance.toDouble()).toFloat().coerceIn(0.5f, 200f)
            camPitch = o.optDouble("pitch", camPitch.toDouble()).toFloat().coerceIn(-89f, 89f)
            camYaw = o.optDouble("yaw", camYaw.toDouble()).toFloat()
            fov = o.optDouble("fov", fov.toDouble()).toFloat().coerceIn(20f, 110f)
            camBob = o.optDouble("bob", camBob.toDouble()).toFloat().coerceIn(0f, 3f)
            camSpin = o.optDouble("spin", camSpin.toDouble()).toFloat()
            for (i in 0..2) {
                // Only the axes given are changed.
                val k = "xyz"[i].toString(); if (o.has(k)) camAt[i] = o.optDouble(k, 0.0).toFloat()
            }
            // An array clears any followed id. A string sets the id but leaves camLook as it was.
            when (val look = o.opt("look")) {
                is org.json.JSONArray -> { camLookId = ""; for (i in 0..2) camLook[i] = look.optDouble(i, 0.0).toFloat() }
                is String -> camLookId = look
            }
            // Kick adds up: each call is clamped to ±20, but the running total is not.
            if (o.has("kick")) kick += o.optDouble("kick", 0.0).toFloat().coerceIn(-20f, 20f)
        }
    }

}
