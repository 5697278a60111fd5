package quavifen

import android.content.Context
import android.os.Handler
import android.view.TextureView
import android.widget.FrameLayout
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

class World(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {

  private lateinit var main: Handler

  private lateinit var spark: Gl3.Program
  private lateinit var hud: Scene

  private var camYaw = 0f

  private lateinit var grid: Physics3.Grid
  private val ents = LinkedHashMap<String, Ent>()
  private val born = ArrayList<Ent>()
  private val doors = ArrayList<Door>()
  private val sparks = ArrayList<Spark>()
  private var hasMap = false

  private var boxes: List<Physics3.Box> = emptyList()
  private var boxesStale = true

  private fun lightOf(l: JSONObject): FloatArray{
    val color = FloatArray(5)
    rgb(l.optString("color", "#ffd9a0"), color)
    val power = l.optDouble("power", 2.0).toFloat().coerceIn(0f, 30f)
    color[0] *= power; color[1] *= power; color[2] *= power
    color[3] = l.optDouble("range", 9.0).toFloat().coerceIn(0.5f, 80f)
    color[4] = l.optDouble("flicker", 0.0).toFloat().coerceIn(0f, 1f)
    return color
  }

  private fun texKey(v: Any?, otherwise: String): String = when (v) {
    is JSONObject -> v.optString("image") + ":" + v.optInt("frame")
    is String -> if (v.startsWith("#")) v else "$v:0"
    else -> otherwise
  }

  private var slowLeft = 0f
  private var slowBy = 1f
  private var clock = 0f
  private var ctrlId = ""
  private var ctrlType = ""
  private var ctrlStick = ""
  private var ctrlLook = ""
  private var ctrlJump = ""
  private var ctrlRun = ""
  private val ctrlKeys = Array(6) { "" }
  private var ctrlSpeed = 0f

  private var ctrlTurn = 0f
  private var ctrlJumpHeight = 0f
  private var gravity = 0f
  private var lookPitch = 0f
  private var bobPhase = 0f
  private var lastTurn = 0f
  private var lastTilt = 0f

  private var calmTrack = ""
  private var combatTrack = ""
  private var musicVol = 0f
  private var fighting = false
  private var quietFor = 0f

  private fun step(dtIn: Float){
    var dt = dtIn
    // slowLeft counts down in real time, but the whole step, including this frame's timers, runs
    // at the scaled rate.
    if (slowLeft > 0f){
      slowLeft -= dt
      dt *= slowBy
    }
    clock += dt
    // The static collider list is rebuilt only when flagged. It covers visible solid ents with
    // body 2. Box and model kinds use half their width and depth; the rest use a radius-square
    // spanning from y to y plus tall.
    if (boxesStale){
      boxes = ents.values.filter{it.body == 2 && it.solid && !it.hide}.map{
        if (it.kind == "box" || it.kind == "model")
          Physics3.Box(it.x, it.z, it.w / 2f, it.d / 2f, it.y, it.y + it.h)
        else
          Physics3.Box(it.x, it.z, it.radius, it.radius, it.y, it.y + it.tall)
      }
      boxesStale = false
    }
    drive(dt)

    // Expired ids are collected here and removed after the loop, because removing from ents while
    // iterating its values would throw ConcurrentModificationException.
    val doomed = ArrayList<String>()
    for (e in ents.values){
      e.clock += dt
      if (e.flash > 0f) e.flash -= dt
      if (e.ttl >= 0f){
        e.ttl -= dt
        if (e.ttl <= 0f){
          doomed.add(e.id)
          continue
        }
      }
      if (e.gLeft > 0f){
        // This moves the fraction dt/gLeft of the remaining gap. For example, with gLeft 0.5 and
        // dt 0.1 it moves 20%. The final frame clamps k to 1, so the ent lands exactly on the
        // goal.
        val k = (dt / e.gLeft).coerceIn(0f, 1f)
        e.x += (e.gx - e.x) * k
        e.y += (e.gy - e.y) * k
        e.z += (e.gz - e.z) * k
        e.gLeft -= dt
      }
      if (e.spin != 0f){
        e.yaw += e.spin * dt
      }
      e.chase?.let{
        if (it.gun != null) soldier(e, it, dt)
        else hunt(e, it, dt)
      }
      if (e.body == 3){
        e.x += e.vx * dt
        e.y += e.vy * dt
        e.z += e.vz * dt
      }
      if (e.body == 1) move(e, dt)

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
      if (e.state.isNotEmpty()) e.stateT += dt
    }
    for (id in doomed){
      ents.remove(id)
      // Ids starting with "__" disappear without a gone event.
      if (!id.startsWith("__")) event("gone", id, null, null)
    }
    // Ents spawned during the update join only now, so they are not stepped until the next frame.
    for (e in born) ents[e.id] = e
    born.clear()
    touches()
    for (d in doors) door(d, dt)
    if (combatTrack.isNotEmpty()){
      val seeing = ents.values.any{
        val chase = it.chase
        chase != null && chase.seeing &&
          it.state != "die" && it.state != "dead"
      }
      if (seeing) quietFor = 0f else quietFor += dt
      // Combat music holds for 5 seconds after the last chaser loses sight.
      val now = seeing || (fighting && quietFor < 5f)
      if (now != fighting){
        fighting = now
        val track = if (now) combatTrack else calmTrack
        // The volume is captured before posting because the lambda runs later on the main thread.
        val vol = musicVol
        main.post{
          hud.music(JSONObject().put("track", track).put("volume", vol).toString())
        }
      }
    }
    val it = sparks.iterator()
    while (it.hasNext()){
      val s = it.next()
      s.life -= dt
      if (s.life <= 0f){ it.remove(); continue }
      s.vy -= gravity * s.gravity * dt
      s.x += s.vx * dt
      s.y += s.vy * dt
      s.z += s.vz * dt
      // The floor sits at 0.02. A bounce keeps 30% of vertical speed and 60% of horizontal speed.
      if (s.y < 0.02f){ s.y = 0.02f; s.vy = -s.vy * 0.3f; s.vx *= 0.6f; s.vz *= 0.6f }
    }
  }

  private companion object {
    /**
     * This array is shared by every caller, so readers must never write into it.
     */
    private val ZERO2 = FloatArray(2)
  }

  private fun drive(dt: Float){
    val me = ents[ctrlId] ?: return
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

    val look = if (ctrlLook.isNotEmpty()) hud.padTake(ctrlLook) else ZERO2
    val speed = ctrlSpeed * (if (ctrlRun.isNotEmpty() && hud.isHeld(ctrlRun)) 1.6f else 1f)

    val third = ctrlType == "third"
    if (third){
      camYaw += look[0] * ctrlTurn + turn * 120f * dt
    } else {
      me.yaw += look[0] * ctrlTurn + turn * 120f * dt
    }
    lookPitch -= look[1] * ctrlTurn
    lookPitch = lookPitch.coerceIn(-70f, 70f)
    lastTurn += look[0] * ctrlTurn + turn * 120f * dt
    lastTilt += look[1] * ctrlTurn

    // At yaw 0, forward is -Z and right is +X. Negative ay means forward, hence the -ay.
    val k = Math.toRadians(if (third) camYaw.toDouble() else me.yaw.toDouble())
    val fwX = sin(k).toFloat()
    val fwZ = -cos(k).toFloat()
    val rtX = -fwZ
    val rtZ = fwX
    val wishX = (rtX * ax + fwX * -ay) * speed
    val wishZ = (rtZ * ax + fwZ * -ay) * speed
    // With 12/s smoothing, a 60 fps frame closes about 20% of the gap. The factor is capped at 1
    // so long frames cannot overshoot.
    val accel = (12f * dt).coerceAtMost(1f)
    me.vx += (wishX - me.vx) * accel
    me.vz += (wishZ - me.vz) * accel
    if (third && wishX * wishX + wishZ * wishZ > 0.3f){
      me.yaw = Physics3.turnToward(me.yaw,
        Physics3.yawTo(0f, 0f, wishX, wishZ), 540f * dt)
    }

    if (ctrlJump.isNotEmpty() && hud.isHeld(ctrlJump) && me.ground){
      me.vy = Physics3.jumpSpeed(ctrlJumpHeight,
        gravity * me.gravity.coerceAtLeast(0.05f))
      me.ground = false
      hud.beep("jump")
    }

    if (me.ground){
      val moving = sqrt(me.vx * me.vx + me.vz * me.vz)
      // A step sound plays each time floor(phase·2.2/π) advances. The phase grows 1.6 per unit of
      // distance, so that is about one step per 0.89 units walked.
      val ticks = floor(bobPhase * 2.2f / PI)
      bobPhase += moving * dt * 1.6f
      if (moving > 0.8f && floor(bobPhase * 2.2f / PI) != ticks)
        hud.effect("step", 0.35f, 0f)
    }
  }

  private fun seesFrom(x: Float, z: Float, t: Ent, range: Float): Boolean =
    Physics3.sees(grid, x, 1.45f, z, t.x, t.y + t.tall * 0.6f, t.z, range)

  private fun cellX(i: Int) = (i + 0.5f) * grid.cell
  private fun cellZ(j: Int) = (j + 0.5f) * grid.cell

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
   * Searches a 9×9 cell area for a free cell hidden from t that has an open neighbour from which t
   * is visible. Cells near hazards or closer than 3 to t are skipped. The result is [hideX, hideZ,
   * peekX, peekZ], or null if none is found.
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
      val score = myDist + abs(toPlayer - keep) * 0.6f
      if (score < bestScore){ bestScore = score; best = floatArrayOf(hx, hz, bx, bz) }
    }
    return best
  }

  private fun steer(e: Ent, c: Chase, tx: Float, tz: Float, speed: Float, dt: Float): FloatArray{
    c.wayIn -= dt
    // Replans every 0.4 s. A NaN waypoint means no path, and the ent stands still.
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

  private fun pose(e: Ent, name: String, fallback: String = ""){
    val anim = e.anim ?: return
    val pick = when {
      anim.containsKey(name) -> name
      fallback.isNotEmpty() && anim.containsKey(fallback) -> fallback
      else -> return
    }
    // stateT resets only when the pose actually changes.
    if (e.state != pick){ e.state = pick; e.stateT = 0f }
  }

}
