package quavifen

import android.content.Context
import android.graphics.Color
import android.view.TextureView
import android.widget.FrameLayout
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

// This part handles blasts, ray casts, line-of-sight queries, sparks, the card
// overlay, resetting the world and the JSON stats report. The members below are
// declared elsewhere in World and are used here:
//   private fun noiseAt(kind: String, x: Float, z: Float, loud: Float)
//   private fun sparkle(x: Float, y: Float, z: Float, n: Int, color: String, smoke: Boolean = false)
//   fun damage(json: String): String
//   private fun lightOf(l: JSONObject): FloatArray
//   private fun lin(v: Int): Float
//   class Chase
//   private class Door
//   class Ent
//   private class Lamp
//   private class Pain
//   private class Spark
//   private class Splat
class World(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {

  // === The card ===
  // A pause card: dim, panel, title, text and a button, drawn by the HUD scene.
  private var cardId: String? = null
  private var cardJson: String? = null
  @Volatile private var running = false

  private val lock = Any()
  private val ents = LinkedHashMap<String, Ent>()
  private val lamps = ArrayList<Lamp>()
  private val doors = ArrayList<Door>()
  private val sparks = ArrayList<Spark>()   // live particles
  private var chunks = ArrayList<Chunk>()
  private val trash = ArrayList<Gl3.Mesh>() // meshes waiting to be freed

  // Occupancy grid for line of sight and ray casts.
  private var hasMap = false
  private var grid = Physics3.Grid(1, 1, 2f, 3f)
  private var boxesStale = false

  private val events = ArrayList<String>()
  private var touching = HashSet<String>()

  private var camId: String? = null
  private var camHeight = 0f

  // The camera eye, reported by `where("camera")`.
  private val eye = floatArrayOf(0f, 0f, 0f)
  private var ctrlId: String? = null

  private var eyeYaw = 0f
  private var eyePitch = 0f
  private var effW = 0f
  private var effH = 0f
  private lateinit var hud: Scene
  private val hudItems = LinkedHashMap<String, JSONObject>()

  // Music tracks.
  private var savedCalm = ""
  private var savedCombat = ""
  private var calmTrack = ""
  private var combatTrack = ""
  private var musicVol = 1f
  private var fighting = false
  private var quietFor = 0f

  // View kick and shake.
  private var kick = 0f
  private var shakeLeft = 0f
  private var wKickV = 0f
  private var wTwist = 0f
  private var wSwapLeft = 0f
  private var wDrawn = ""
  private var downT = -1f

  // Pain overlay.
  private val pains = ArrayList<Pain>()
  private val splats = ArrayList<Splat>()
  private var painDrawn = ""
  private var lowHealth = 0f
  private var armorFlash = 0f
  private var energyFlash = 0f

  private var spark: Gl3.Program? = null

  private var scale = 0f

  // Reported by `stats`.
  @Volatile private var statFps = 0f
  @Volatile private var statDraws = 0
  @Volatile private var statTris = 0
  @Volatile private var statLights = 0

  // A map chunk: its texture, position, vertex data and, once built, its mesh.
  private class Chunk(val tex: String, val x: Float, val z: Float, val data: FloatArray) {
    var mesh: Gl3.Mesh? = null
  }

  /**
   * Radius is clamped to 0.5..20, force to 0..40 and damage to at least 0. Damage falls from full
   * at the centre to 35% at the edge: damage 3, radius 3.5, distance 1.75 gives falloff 0.5 and 3
   * × 0.675 = 2.025.
   */
  fun blast(json: String): String {
    val c = obj(json)
    val bx = c.optDouble("x", 0.0).toFloat()
    val bz = c.optDouble("z", 0.0).toFloat()
    val by = c.optDouble("y", 1.0).toFloat()
    val r = c.optDouble("radius", 3.5).toFloat().coerceIn(0.5f, 20f)
    val damage = c.optDouble("damage", 3.0).toFloat().coerceAtLeast(0f)
    val force = c.optDouble("force", 9.0).toFloat().coerceIn(0f, 40f)
    val color = c.optString("color", "#ffa040")
    val hits = ArrayList<Triple<String, Float, String>>()

    synchronized(lock) {
      for (e in ents.values) {
        // Ids starting with "__", such as the "__blast" light made below, never take blast
        // effects.
        if (e.id.startsWith("__") || e.state == "die" || e.state == "dead") continue
        val dx = e.x - bx; val dz = e.z - bz
        val d = sqrt(dx * dx + dz * dz)
        if (d > r) continue
        // Walls block the blast only once a map is loaded; without one, every entity in range is
        // hit.
        if (hasMap && !Physics3.clearLine(grid, bx, bz, e.x, e.z)) continue
        val falloff = 1f - d / r
        // Below 0.01 of the centre there is no push direction, so the entity is not divided by
        // near-zero distance and gets only the upward kick.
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
          // Each blast adds at least 0.2 stress even at the edge, capped at 1.
          it.stress = (it.stress + falloff * 0.5f + 0.2f).coerceAtMost(1f)
          it.staggerT = maxOf(it.staggerT, falloff * 0.6f)
        }
        // Caught in the blast: kick and shake the controlled view.
        if (e.id == ctrlId) { wKickV += 12f * falloff; wTwist += 2.5f * falloff; shakeLeft = maxOf(shakeLeft, 0.15f + falloff * 0.5f); kick += 6f * falloff }
        // Only entities with health, or the controlled one, are collected; the rest get force and
        // stagger but no hit entry.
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
      bl.x = bx; bl.y = by + 0.5f; bz.also { bl.z = it }
      bl.light = lightOf(JSONObject().put("color", color).put("power", 9).put("range", r * 3f))
      bl.ttl = 0.35f; bl.fade = true
      // Shake more the closer the controlled entity is.
      ctrlId?.let { ce -> ents[ce]?.let { ce2 -> val d = hypot(ce2.x - bx, ce2.z - bz); shakeLeft = maxOf(shakeLeft, (0.6f - d * 0.04f).coerceIn(0f, 0.6f)) } }
      // Blast sound.
      val sound = c.optString("sound", "explode")
      noiseAt(sound, bx, bz, 1.4f)
    }
    val arr = JSONArray()
    // Damage is applied after the lock is released, working from the collected ids and amounts.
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
      var ox = c.optDouble("x", 0.0).toFloat(); var oz = c.optDouble("z", 0.0).toFloat()
      var oy = c.optDouble("y", 1.0).toFloat()
      var yaw = c.optDouble("yaw", 0.0).toFloat(); var pitch = c.optDouble("pitch", 0.0).toFloat()
      // The shooter's eye is camHeight for the camera entity, otherwise 85% of its height.
      // Explicit yaw and pitch in json still override the shooter's.
      if (shooter != null) { ox = shooter.x; oz = shooter.z; oy = shooter.y + if (shooter.id == camId) camHeight else shooter.tall * 0.85f
        if (!c.has("yaw")) yaw = if (shooter.id == camId) eyeYaw else shooter.yaw
        if (!c.has("pitch")) pitch = if (shooter.id == camId) eyePitch else 0f }
      // Spread jitters yaw and pitch at random.
      val sp = c.optDouble("spread", 0.0).toFloat()
      // Each angle moves by up to ±sp/2, uniformly.
      if (sp > 0f) { yaw += (Math.random().toFloat() - 0.5f) * sp
        pitch += (Math.random().toFloat() - 0.5f) * sp }
      val dir = Physics3.direction(yaw, pitch)
      val cand = ArrayList<Ent>()
      val skip = c.optString("skip")
      for (e in ents.values) {
        if (e.body == 0 || e.sensor || e.hide || e === shooter || e.id == skip ||
            e.state == "die" || e.state == "dead") continue
        cand.add(e)
      }
      // Five floats per candidate in the order x, z, y, radius, tall. The order matches cand, so
      // hit.body indexes cand.
      val ents5 = FloatArray(cand.size * 5)
      var wi = 0
      for (e in cand) {
        ents5[wi] = e.x; ents5[wi + 1] = e.z; ents5[wi + 2] = e.y; ents5[wi + 3] = e.radius
        ents5[wi + 4] = e.tall; wi += 5
      }
      val range = c.optDouble("range", 60.0).toFloat().coerceIn(0.1f, 500f)
      val hit = Physics3.ray(grid, ox, oy, oz, dir[0], dir[1], dir[2], range, ents5)
      // Hit kinds 0..4 map to these names in order.
      val out = JSONObject().put("hit", arrayOf("none", "wall", "floor", "ceil", "body")[hit.kind])
        .put("x", hit.x.toDouble()).put("y", hit.y.toDouble()).put("z", hit.z.toDouble())
        .put("dist", hit.dist.toDouble())
      // Echo the final aim, spread included.
      out.put("yaw", yaw.toDouble()).put("pitch", pitch.toDouble())
      if (hit.kind == 4) { val e = cand[hit.body]; out.put("id", e.id).put("tag", e.tag)
        // The top 20% of the target's height counts as the head; a target with no height is always
        // "body".
        out.put("part", if (e.tall > 0f && (hit.y - e.y) / e.tall > 0.8f) "head" else "body") }
      return out.toString()
    }
  }

  fun where(id: String): String {
    synchronized(lock) {
      if (id == "camera") return JSONObject().put("x", eye[0].toDouble()).put("y", eye[1].toDouble()).put("z", eye[2].toDouble())
        .put("yaw", eyeYaw.toDouble()).put("pitch", eyePitch.toDouble()).put("there", true).toString()
      // An unknown id reports only there:false, with no position fields.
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
      // Eye height is 85% of a's height and the target point 60% of b's.
      return Physics3.sees(grid, e.x, e.y + e.tall * 0.85f, e.z, ta.x, ta.y + ta.tall * 0.6f, ta.z, 200f)
    }
  }

  fun burst(json: String) {
    val c = obj(json)
    synchronized(lock) {
      val rgb = FloatArray(4)
      val colorHex = c.optString("color", "#ffd060")
      rgb(colorHex, rgb)
      // n is clamped to 1..80, and the live pool never exceeds 600 sparks.
      val n = c.optInt("n", 14).coerceIn(1, 80)
      val speed = c.optDouble("speed", 3.0).toFloat()
      val up = c.optDouble("up", 0.3).toFloat()
      val smoke = c.optBoolean("smoke")
      val glow = c.optDouble("glow", 2.5).toFloat()
      for (i in 0 until n) {
        if (sparks.size >= 600) sparks.removeAt(0)       // cap: the oldest goes first
        val s = Spark()
        val ang = Math.random() * Math.PI * 2
        // Elevation is uniform over the full half circle, so sparks go down as well as up; `up`
        // then adds a shared upward speed.
        val up2 = Math.random() * Math.PI - Math.PI / 2                  // -90°..90°
        // Each spark gets 40%..100% of the given speed.
        val spd = speed * (0.4f + Math.random().toFloat() * 0.6f)
        s.x = c.optDouble("x", 0.0).toFloat(); s.y = c.optDouble("y", 1.0).toFloat(); s.z = c.optDouble("z", 0.0).toFloat()
        s.vx = (cos(ang) * cos(up2)).toFloat() * spd
        s.vy = sin(up2).toFloat() * spd + up * speed
        s.vz = (sin(ang) * cos(up2)).toFloat() * spd
        // Life is ms/1000 clamped to 0.05..6 s, then 60%..100% of that: 600 ms gives 0.36..0.6 s.
        s.all = (c.optDouble("ms", 600.0) / 1000.0).toFloat().coerceIn(0.05f, 6f) * (0.6f + Math.random().toFloat() * 0.4f)
        s.life = s.all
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
    // With none of these keys the card closes and play resumes; any one of them opens or replaces
    // it.
    if (!c.has("title") && !c.has("text") && !c.has("button")) {
      val rm = JSONArray()
      for (id in ids) rm.put(JSONObject().put("id", id).put("remove", true))
      cardId?.let { rm.put(JSONObject().put("id", it).put("remove", true)) }
      cardId = null; cardJson = null
      hud.apply(rm.toString())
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
      if (restore.isNotEmpty()) hud.music(JSONObject().put("track", restore).put("volume", musicVol.toDouble()).toString())
      return
    }
    // Opening a card pauses play until the card is closed again.
    running = false
    cardJson = json
    // All sizes are fractions of the shorter side. On 1920×1080, m = 1080 and the panel is
    // 928.8×842.4, centred.
    val w = effW.toDouble(); val h = effH.toDouble(); val m = minOf(w, h)
    val label = c.optString("button", "PLAY")
    val id = c.optString("id", "card")
    // A card with another button id removes the old button.
    val old = cardId
    // The button uses the card id as its item id, so a card with a new id would otherwise leave
    // the old button on screen.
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
    hud.clear(); hudItems.clear(); cardJson = null; cardId = null
    // Reset the view and pain overlay state.
    wDrawn = ""; downT = -1f; wSwapLeft = 0f; pains.clear(); splats.clear(); lowHealth = 0f; armorFlash = 0f; energyFlash = 0f; painDrawn = ""
    synchronized(lock) {
      ents.clear(); lamps.clear(); doors.clear(); sparks.clear()
      touching.clear(); events.clear()
      // Chunk meshes go to trash rather than being freed here.
      for (c in chunks) c.mesh?.let { trash.add(it) }; chunks = ArrayList()
      // A 1×1 grid stands in until the next map, and boxesStale makes boxes rebuild.
      hasMap = false; grid = Physics3.Grid(1, 1, 2f, 3f); boxesStale = true
    }
  }

  /**
   * The entity count is read without the lock. Scale is rounded to two decimals, so 1.2345 becomes
   * 1.23.
   */
  fun stats(): String = JSONObject().put("fps", Math.round(statFps)).put("draws", statDraws)
    .put("triangles", statTris).put("things", ents.size).put("lights", statLights)
    .put("scale", Math.round(scale * 100) / 100.0).put("error", Gl3.lastError).toString()

  // === JSON field helpers ===
  private fun obj(json: String): JSONObject = try { JSONObject(json) } catch (e: Exception) { JSONObject() }
  /**
   * Only the first three slots are written; out[3] is left as it was.
   */
  private fun rgb(c: String, out: FloatArray) {
    val p = SceneMath.color(c, -1)
    out[0] = lin(Color.red(p)); out[1] = lin(Color.green(p)); out[2] = lin(Color.blue(p))
  }

}
