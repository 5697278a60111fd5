package quavifen

import android.content.Context
import android.os.Handler
import android.view.TextureView
import android.widget.FrameLayout
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class World(context: Context) : FrameLayout(context),
    TextureView.SurfaceTextureListener {

    private val lock = Any()

    // entities by id
    private val ents = LinkedHashMap<String, Ent>()

    // HUD items by id, holding the merged state of every update sent for them
    private val hudItems = LinkedHashMap<String, JSONObject>()

    private val hud = Scene(context)

    // transient screen effects: shake, slow-down, color flash
    private var shakeLeft = 0f          // seconds
    private var slowLeft = 0f; private var slowBy = 1f
    private var flashLeft = 0f
    private var flashFor = 0f          // total flash seconds
    private val flashCol = floatArrayOf(1f, 1f, 1f)

    // whether the sound settings overlay is shown
    private var settingsShown = false
    // calm/combat music tracks; the saved pair is kept while a plain track plays
    private var calmTrack = ""; private var combatTrack = ""
    private var savedCalm = ""; private var savedCombat = ""
    private var fighting = false; private var quietFor = 0f; private var musicVol = 0.6f
    private val eye = FloatArray(3)
    private var eyeYaw = 0f
    @Volatile private var running = false
    private var hudW = 0f; private var hudH = 0f
    private var effW = 0f; private var effH = 0f
    @Volatile private var listener: Scene.Listener? = null
    private lateinit var main: Handler
    private lateinit var own: Scene.Listener   // the listener handed to the HUD scene

    /** Show/hide overlay rectangles, circles and texts: a JSON array of items
     *  with an id. An item with "remove" is dropped; otherwise its keys are
     *  merged into the stored item of that id before it is sent on. */
    fun hud(json: String) {
        // Malformed JSON is ignored without an error.
        val arr = try { JSONArray(json) } catch (e: Exception) { return }
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val t = arr.optJSONObject(i) ?: continue
            val id = t.optString("id")
            if (id.isEmpty()) continue
            if (t.optBoolean("remove")) { hudItems.remove(id); out.put(t); continue }
            val s = hudItems.getOrPut(id) { JSONObject() }
            for (k in t.keys()) s.put(k, t.get(k))
            // a pad narrower or lower than 20 px is stretched over the whole HUD
            if (s.optBoolean("pad") && (s.optDouble("w", 0.0) < 20 || s.optDouble("h", 0.0) < 20)) {
                s.put("x", hudW / 2.0); s.put("y", hudH / 2.0)
                s.put("w", hudW.toDouble()); s.put("h", hudH.toDouble()); t.put("x", 0)
            }
            // A copy, so placement writes go to what is sent and not into t.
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
        if (!j.has("calm") && !j.has("combat")) {
            synchronized(lock) {
                // A plain track with an empty name also drops the saved calm/combat pair. A named
                // one saves the pair only if calm/combat was active, so a second plain track keeps
                // the first saved pair.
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
            calmTrack = j.optString("calm", calmTrack)
            // a combat track the scene does not know is dropped
            combatTrack = j.optString("combat", combatTrack).takeIf { hud.hasTrack(it) } ?: ""
            // Volume falls back to 0.6 on every call rather than keeping the previous value.
            musicVol = j.optDouble("volume", 0.6).toFloat()
            fighting = false; quietFor = 0f
            savedCalm = ""; savedCombat = ""
        }
        // Calm/combat always starts on the calm track.
        hud.music(JSONObject().put("track", calmTrack).put("volume", musicVol.toDouble()).toString())
    }

    /** A positional sound effect: {id?, kind, x?, z?, loud?} — an entity id
     *  supplies the position. */
    fun noise(json: String) {
        val j = obj(json)
        synchronized(lock) {
            // A live entity's position wins over any x/z given.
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
        val dx = x - eye[0]; val dz = z - eye[2]
        val dist = sqrt(dx * dx + dz * dz)
        // Inverse-square falloff. With loud 1, a sound 10 away plays at 1/(1+1.2) ≈ 0.45, and
        // beyond about 52 the gain drops under 0.03 and is skipped.
        val gain = loud / (1f + dist * dist * 0.012f)
        if (gain < 0.03f) return
        val yaw = Math.toRadians(eyeYaw.toDouble())
        // Very near sounds are centred rather than divided by a tiny distance. Otherwise the
        // projection over dist lies in −1..1, so pan stays within ±0.85.
        val pan = if (dist < 0.5f) 0f
        else (dx * cos(yaw).toFloat() + dz * sin(yaw).toFloat()) / dist * 0.85f
        hud.effect(kind, gain, pan)
    }

    /** The sound settings overlay: empty or "hide" hides it, anything else shows it. */
    fun settings(json: String) {
        if (json.isEmpty() || json == "hide") { settingsShown = false; drawSettings(); return }
        settingsShown = true; drawSettings()
    }

    private var settingsWasRunning = false

    private fun drawSettings() {
        if (!settingsShown) {
            val hide = JSONArray()
            for (id in arrayOf("set_dim", "set_panel", "set_title", "set_mlabel",
                "set_elabel", "__set_mdown", "__set_mup", "__set_edown", "__set_eup",
                "__set_mon", "__set_eon", "set_mdown_t", "set_mup_t", "set_edown_t",
                "set_eup_t", "set_mon_t", "set_eon_t", "__set_close", "set_close_t",
                "set_mbar", "set_ebar", "set_mfill", "set_efill"))
                hide.put(JSONObject().put("id", id).put("remove", true))
            hud.apply(hide.toString())
            // Restores the running state saved when the panel was shown.
            running = settingsWasRunning; return   // back to what it was
        }
        // Set only while running, so a second show while already frozen keeps the flag from the
        // first.
        if (running) settingsWasRunning = true
        running = false   // the scene freezes behind the panel
        val s = obj(hud.volumes())
        val w = effW.toDouble(); val h = effH.toDouble()
        val u = min(w, h); val cx = w / 2; val cy = h / 2
        val items = JSONArray()
        fun ov(id: String, shape: String, x: Double, y: Double, ww: Double, hh: Double,
               col: String, z: Int, extra: JSONObject.() -> Unit = {}) {
            val o = JSONObject().put("id", id).put("shape", shape)
                .put("x", x).put("y", y).put("w", ww).put("h", hh)
                .put("color", col).put("z", z).put("ms", 0)
            extra(o); items.put(o)
        }
        // Z layers: dim 950, panel 951, labels 952, buttons 953, and button text 954 so it draws
        // over its button.
        ov("set_dim", "rect", cx, cy, w, h, "#c0000000", 950)
        ov("set_panel", "rect", cx, cy, u * 1.1, u * 0.86, "#f0101620", 951) {
            put("round", u * 0.04) }
        ov("set_title", "text", cx, cy - u * 0.34, u, u * 0.08, "#ffffd060", 952) {
            put("text", "SOUND").put("size", u * 0.07) }
        val rows = listOf("m" to "music", "e" to "effects")
        for ((i, r) in rows.withIndex()) {
            val y = cy - u * 0.14 + i * u * 0.22
            val vol = s.optDouble(r.second, 1.0); val on = s.optBoolean(r.second + "On", true)
            ov("set_${r.first}label", "text", cx - u * 0.36, y, u * 0.3, u * 0.06, "#ffffffff", 952) {
                put("text", if (r.first == "m") "MUSIC" else "EFFECTS").put("size", u * 0.05) }
            ov("__set_${r.first}down", "rect", cx - u * 0.13, y, u * 0.11, u * 0.11, "#ff2a3340", 953) {
                put("round", u * 0.02).put("press", true) }
            ov("set_${r.first}down_t", "text", cx - u * 0.13, y, u * 0.1, u * 0.08, "#ffffffff", 954) {
                put("text", "−").put("size", u * 0.08) }
            ov("set_${r.first}bar", "rect", cx + u * 0.06, y, u * 0.22, u * 0.035, "#ff2a3340", 953)
            // Keeps the fill left-aligned in the bar. At vol 0.5 it is 0.11u wide and centred
            // 0.055u left of the bar centre. The +0.001 keeps the width above zero at vol 0.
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
        // Any "__set_" id counts as handled. One not listed below still beeps, redraws and
        // reports.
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
        hud.beep("tap"); drawSettings()
        // report the new volumes to the listener on the main thread
        val full = obj(hud.volumes()).put("t", "settings")
        // Runs on the main thread. Anything the listener throws is swallowed.
        listener?.let { l -> main.post { try { l.onEvents("[$full]") } catch (e: Throwable) {} } }
        return true
    }

    private fun settingsPressStep(s: JSONObject, key: String, d: Double) =
        JSONObject().put(key, (s.optDouble(key, 1.0) + d).coerceIn(0.0, 1.0)).toString()

    fun track(name: String, data: String) { hud.track(name, data) }

    fun run(on: Boolean) { running = on }

    fun shake(ms: Double) {
        // Negative durations give no shake, and shakes are capped at 1.5 s.
        synchronized(lock) { shakeLeft = (ms / 1000.0).toFloat().coerceIn(0f, 1.5f) }
    }

    fun slow(by: Double, ms: Double) {
        synchronized(lock) {
            // Clamped to 0.1..1, so time is never stopped or sped up.
            slowBy = by.toFloat().coerceIn(0.1f, 1f)
            slowLeft = (ms / 1000.0).toFloat().coerceIn(0f, 5f)
        }
    }

    fun flash(color: String, ms: Double) {
        synchronized(lock) {
            rgb(color, flashCol)
            // At least 0.05 s. A new flash restarts from its full duration.
            flashFor = (ms / 1000.0).toFloat().coerceIn(0.05f, 2f)
            flashLeft = flashFor
        }
    }

}
