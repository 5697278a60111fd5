package quavifen

import android.content.Context
import android.util.Log
import android.view.TextureView
import android.widget.FrameLayout
import org.json.JSONObject
import kotlin.math.atan2
import kotlin.math.hypot

class World(ctx: Context) : FrameLayout(ctx), TextureView.SurfaceTextureListener {
    private val hud = Scene()
    private val lock = Any()
    private val ents = LinkedHashMap<String, Ent>()
    private val sparks = ArrayList<Spark>()
    private val events = ArrayList<String>()
    // player kill spots, used to learn where the player camps
    private val camps = ArrayList<FloatArray>()
    private var killsNear = 0; private var killsFar = 0
    private var dbg = 0
    private var camId = ""; private var ctrlId = ""
    private var camHeight = 0f; private var camPitch = 0f; private var lookPitch = 0f
    private val eye = FloatArray(3); private val fwd = FloatArray(3)
    private var downT = -1f
    private lateinit var spark: Gl3.Program
    private var wFireLeft = 0f
    private var wReloadLeft = 0f; private var wSwapLeft = 0f
    private var wKickV = 0f; private var wTwist = 0f
    private var kick = 0f
    // player loadout
    private var wRange = 60.0; private var wSpread = 0.012; private var wPellets = 1
    private var wPierce = false; private var wKickDeg = 3.0; private var wBlast = 0.0
    private var wDamage = 1.0; private var wHasDamage = false
    private var wSound = "shot"; private var wHeat = 0f
    // hit-marker feedback
    private var hitKind = 0; private var hitLeft = 0f

    companion object { private const val TAG = "WheeelWorld" }

    // Fires one shot of the current weapon; JSON arguments override the
    // loadout. Returns the first hit with the hit and kill counts.
    fun shoot(json: String): String {
        val s = obj(json)
        // downT is -1 when unset, so any non-negative value blocks firing, just like an active
        // reload or swap.
        val busy = synchronized(lock) { wReloadLeft > 0f || wSwapLeft > 0f || downT >= 0f }
        if (busy) return "{\"hit\":\"busy\"}"
        val from = synchronized(lock) { if (ents.containsKey(ctrlId)) ctrlId else camId }
        // debug aim assist: turn toward the nearest seeing chaser within 35 degrees
        if (dbg and 0x400 != 0) synchronized(lock) {
            val ctrl = ents[ctrlId] ?: return@synchronized
            val tgt = ents.values
                .filter { it.chase?.seeing == true && it.state != "die" && it.state != "dead" }
                .minByOrNull { kotlin.math.abs(((Physics3.yawTo(ctrl.x, ctrl.z, it.x, it.z) - ctrl.yaw + 540f) % 360f) - 180f) }
            if (tgt != null) {
                val want = Physics3.yawTo(ctrl.x, ctrl.z, tgt.x, tgt.z)
                if (kotlin.math.abs(((want - ctrl.yaw + 540f) % 360f) - 180f) < 35f) {
                    ctrl.yaw = want
                    // Aims at 60% of the target's height. camPitch is subtracted because lookPitch
                    // is stored relative to it.
                    lookPitch = Math.toDegrees(atan2(
                        (tgt.y + tgt.tall * 0.6f - (ctrl.y + camHeight)).toDouble(),
                        Math.hypot((tgt.x - ctrl.x).toDouble(), (tgt.z - ctrl.z).toDouble()))).toFloat() - camPitch
                    look(0f)
                }
            }
        }
        // JSON may ask for any pellet count, but it is clamped to between 1 and 12.
        val pellets = s.optInt("pellets", wPellets).coerceIn(1, 12)
        val pierce = s.optBoolean("pierce", wPierce)
        val blast = s.optDouble("blast", wBlast); val rng = s.optDouble("range", wRange)
        // Damage is applied if either the JSON or the loadout provides an amount.
        val dOn = s.has("damage") || wHasDamage; val dAmt = s.optDouble("damage", wDamage)
        var nHit = 0; var nKill = 0; var head = false; var firstR: JSONObject? = null; var firstH: JSONObject? = null
        // spread widens with movement speed and weapon heat
        val spread = synchronized(lock) {
            val ctrl = ents[ctrlId]
            // Movement reaches its full effect at 4.5 speed. The spread is multiplied by 1 + mov *
            // 1.6 + heat, so a player standing still with no heat gets x1, and one at full speed
            // with heat at its 2.5 cap gets x5.1.
            val mov = if (ctrl != null) (hypot(ctrl.vx.toDouble(), ctrl.vz.toDouble()) / 4.5).coerceIn(0.0, 1.0) else 0.0
            s.optDouble("spread", wSpread) * (1.0 + mov * 1.6 + wHeat)
        }
        repeat(pellets) { pellet ->
            val r = obj(ray(JSONObject().put("from", from).put("range", rng).put("spread", spread).toString()))
            if (firstR == null) firstR = r
            val kind = r.optString("hit")
            // armed chasers close to the shot's line get stressed and alerted
            synchronized(lock) {
                for (o in ents.values) {
                    val c = o.chase ?: continue
                    // The entity this pellet actually hit is skipped, so only near misses count.
                    if (c.gun == null || o.id == r.optString("id")) continue
                    val lx = o.x - eye[0]; val lz = o.z - eye[2]
                    val along = lx * fwd[0] + lz * fwd[2]
                    // Only chasers ahead of the eye and short of the hit distance count. Without a
                    // hit distance, 60 is assumed.
                    if (along <= 0f || along >= r.optDouble("dist", 60.0)) continue
                    val px = eye[0] + fwd[0] * along - o.x; val pz = eye[2] + fwd[2] * along - o.z
                    // 2.25 is 1.5 m squared as the sideways distance from the shot line. Stress
                    // rises by 0.12 per passing pellet, up to 1.
                    if (px * px + pz * pz < 2.25f) { c.stress = (c.stress + 0.12f).coerceAtMost(1f); c.alerted = true
                        ents[ctrlId]?.let { c.lastX = it.x; c.lastZ = it.z } } }
            }
            val hx = r.optDouble("x").toFloat(); val hy = r.optDouble("y").toFloat(); val hz = r.optDouble("z").toFloat()
            // non-body hits throw sparks and dust, for the first four pellets only
            if (kind != "none" && kind.isNotEmpty() && kind != "body" && pellet < 4) synchronized(lock) {
                // Pulled back 0.08 along the view direction so the particles start in front of the
                // surface rather than inside it.
                val ax = hx - fwd[0] * 0.08f; val ay = hy - fwd[1] * 0.08f; val az = hz - fwd[2] * 0.08f
                sparkle(ax, ay, az, 10, "#ffc860", false)
                sparkle(ax, ay, az, 3, "#40403c", true)
                noiseAt(if (Math.random() < 0.3) "ricochet" else "hit", ax, az, 0.5f)
            }
            if (kind == "body" && r.has("id")) {
                nHit++; if (r.optString("part") == "head") head = true
                if (firstH == null) firstH = r
                if (dOn) {
                    // headshots deal double damage
                    val mul = if (r.optString("part") == "head") 2.0 else 1.0
                    var dd = obj(damage(JSONObject().put("id", r.optString("id")).put("amount", dAmt * mul)
                        .put("pierce", pierce).put("from", from).put("part", r.optString("part")).toString()))
                    if (dd.optBoolean("dead")) nKill++
                    r.put("hp", dd.optDouble("hp", 0.0)).put("dead", dd.optBoolean("dead"))
                    if (pierce) {
                        // piercing rounds trace on past the body for half damage
                        val r2 = obj(ray(JSONObject()
                            .put("x", hx + fwd[0] * 0.05).put("y", hy).put("z", hz + fwd[2] * 0.05)
                            .put("yaw", r.optDouble("yaw")).put("pitch", r.optDouble("pitch"))
                            .put("skip", r.optString("id")).put("range", (rng - r.optDouble("dist", 0.0)).coerceAtLeast(0.5)).toString()))
                        if (r2.optString("hit") == "body" && r2.has("id")) {
                            nHit++
                            dd = obj(damage(JSONObject().put("id", r2.optString("id")).put("amount", dAmt * 0.5)
                                .put("pierce", true).put("from", from).toString()))
                            if (dd.optBoolean("dead")) nKill++
                        }
                    }
                } else synchronized(lock) {
                    // without damage, still show a hit splash
                    ents[r.optString("id")]?.let { e -> sparkle(e.x, e.y + e.tall * 0.6f, e.z, 7, "#fff2c0") }
                }
            }
            // explosive rounds blast once, at the first pellet's hit point
            if (blast > 0.0 && kind != "none" && kind.isNotEmpty() && pellet == 0) {
                val b = obj(blast(JSONObject().put("x", hx.toDouble()).put("y", hy.toDouble())
                    .put("z", hz.toDouble()).put("radius", blast).put("damage", dAmt * 1.5)
                    .put("force", 5).put("from", from).toString()))
                b.optJSONArray("hit")?.let { a -> for (i in 0 until a.length()) if (a.optJSONObject(i)?.optBoolean("dead") == true) nKill++ }
            }
        }
        // recoil and heat: held fire walks the shot wide
        synchronized(lock) {
            // Heat rises by 0.45 per shot and caps at 2.5, which is reached on the sixth shot in a
            // row.
            wFireLeft = 0.09f; wKickV += 9f; wTwist += (Math.random().toFloat() - 0.5f) * 1.2f; wHeat = (wHeat + 0.45f).coerceAtMost(2.5f)
            kick += s.optDouble("kick", wKickDeg).toFloat().coerceIn(0f, 15f)
            // muzzle flash: a short-lived fading light at the barrel
            val fl = s.optJSONObject("light") ?: JSONObject().put("color", "#ffd9a0").put("power", 6).put("range", 11)
            val light = lightOf(fl)
            // The muzzle light reuses one fixed id, so each shot refreshes the same entity instead
            // of adding a new one.
            val m = ents.getOrPut("__muzzle") { Ent("__muzzle") }
            m.hide = false; m.shadow = false; m.kind = "none"; m.light = light
            m.ttl = 0.07f; m.fade = true; m.h = 0f
            m.x = eye[0] + fwd[0] * 0.5f; m.y = eye[1] - 0.1f; m.z = eye[2] + fwd[2] * 0.5f
            // chasers within 25 m that don't see the player hear the shot
            ents[ctrlId]?.let { ctrl ->
                for (o in ents.values) {
                    val c = o.chase ?: continue
                    val dx = o.x - ctrl.x; val dz = o.z - ctrl.z
                    // 625 is 25 m squared. Chasers that already see the player are not changed
                    // here.
                    if (!c.seeing && dx * dx + dz * dz < 625f) {
                        c.lastX = ctrl.x; c.lastZ = ctrl.z; c.wayX = Float.NaN; c.alerted = true
                    }
                }
            }
            // Marker priority is kill (3), then headshot (2), then plain hit (1).
            if (nHit > 0) { hitKind = if (nKill > 0) 3 else if (head) 2 else 1; hitLeft = 0.2f }
        }
        val snd = s.optString("sound", wSound); if (snd.isNotEmpty()) hud.beep(snd)
        if (nHit > 0) hud.beep(when { nKill > 0 -> "kill"; head -> "headshot"; else -> "hitmark" })
        // A body hit is preferred over the first ray. put changes that hit object itself before it
        // is serialised.
        val out = (firstH ?: firstR ?: JSONObject().put("hit", "none")).put("hits", nHit).put("kills", nKill)
        return out.toString()
    }

    // Spawns n particles at a point; smoke drifts up slowly, sparks fly and fall.
    private fun sparkle(x: Float, y: Float, z: Float, n: Int, color: String, smoke: Boolean = false) {
        val c = FloatArray(4)
        rgb(color, c)
        for (i in 0 until n) {
            // Holds at most 600 particles, dropping the oldest first.
            if (sparks.size >= 600) sparks.removeAt(0)
            val p = Spark()
            val yaw = Math.random() * Math.PI * 2
            val pitch = Math.random() * Math.PI - Math.PI / 2
            val speed = (if (smoke) 0.5f else 3.2f) * (Math.random().toFloat() * 0.6f + 0.4f)
            p.x = x; p.y = y; p.z = z
            p.vx = (Math.cos(yaw) * Math.cos(pitch)).toFloat() * speed
            p.vy = Math.sin(pitch).toFloat() * speed + (if (smoke) 0.5f else 1.0f)
            p.vz = (Math.sin(yaw) * Math.cos(pitch)).toFloat() * speed
            // Sparks live 0.21–0.35 s and smoke 0.42–0.7 s.
            p.all = (if (smoke) 0.7f else 0.35f) * (Math.random().toFloat() * 0.4f + 0.6f)
            p.life = p.all
            p.size = if (smoke) 0.22f else 0.07f
            val boost = if (smoke) 1.0f else 3.0f
            // Sparks are tripled past the colour's own brightness. Smoke keeps its colour.
            p.r = c[0] * boost; p.g = c[1] * boost; p.b = c[2] * boost
            // Negative gravity makes smoke rise slowly.
            p.gravity = if (smoke) -0.03f else 0.7f
            p.solid = smoke
            sparks.add(p)
        }
    }

    // Applies damage to an entity; returns its hp and whether it died.
    fun damage(json: String): String {
        val s = obj(json)
        var tag = ""
        var dead: Boolean
        val out = synchronized(lock) {
            // An unknown id reports not dead and queues no event.
            val e = ents[s.optString("id")] ?: return "{\"hp\":0,\"dead\":false}"
            dead = true
            // A body already dying or dead takes no further damage and queues no second dead
            // event.
            if (e.state == "die" || e.state == "dead") return JSONObject().put("hp", 0).put("dead", true).toString()
            val amount = s.optDouble("amount", 1.0).toFloat()
            val armor = if (s.optBoolean("pierce")) 0f else e.armor
            // Armour is a fraction taken off. For example, armour 0.25 against an amount of 4
            // deals 3.
            val dealt = amount * (1f - armor)
            if (armor > 0f) {
                sparkle(e.x, e.y + e.tall * 0.6f, e.z, 6, "#d8e4ff")
                noiseAt("clang", e.x, e.z, 0.5f)
            }
            e.hp = e.hp - dealt
            // When no max is set, it is taken from the hp before this hit.
            if (e.hpMax <= 0f) e.hpMax = e.hp + dealt
            val src = ents[s.optString("from")] ?: ents[ctrlId]
            // knock physical bodies away from the shooter
            if (src != null && e.body == 1) {
                val dx = e.x - src.x; val dz = e.z - src.z
                val d = Math.sqrt((dx * dx + dz * dz).toDouble()).toFloat().coerceAtLeast(0.01f)
                e.vx = e.vx + dx / d * 3f
                e.vz = e.vz + dz / d * 3f
            }
            sparkle(e.x, e.y + e.tall * 0.6f, e.z, 9, "#ffd070")
            sparkle(e.x, e.y + e.tall * 0.6f, e.z, 2, "#2a2a28", true)
            val c = e.chase
            if (c != null) {
                c.alerted = true
                if (src != null) { c.lastX = src.x; c.lastZ = src.z }
                val headHit = s.optString("part") == "head"
                // A hit is heavy when it deals at least 30% of max hp.
                val heavy = e.hpMax > 0f && dealt >= e.hpMax * 0.3f
                // Stagger only ever lengthens, so a light hit never cuts short a longer one.
                c.staggerT = Math.max(c.staggerT, if (headHit) 0.55f else if (heavy) 0.4f else 0.15f)
                if ((headHit || heavy) && src != null && e.body == 1) {
                    val dx = e.x - src.x; val dz = e.z - src.z
                    val d = Math.hypot(dx.toDouble(), dz.toDouble()).toFloat().coerceAtLeast(0.01f)
                    e.vx = e.vx + dx / d * 2.5f
                    e.vz = e.vz + dz / d * 2.5f
                }
                c.stress = (c.stress + (if (headHit) 0.45f else 0.3f)).coerceAtMost(1f)
                if (c.gun != null) { c.think = 0f; c.coverX = Float.NaN }
            }
            if (e.hp <= 0f) {
                e.hp = 0f
                tag = e.tag
                if (e.chase?.gun != null) {
                    // armed allies within 10 m are shaken by the loss
                    for (o in ents.values) {
                        val c2 = o.chase ?: continue
                        if (o === e || c2.gun == null || !(Math.hypot((o.x - e.x).toDouble(), (o.z - e.z).toDouble()) < 10.0)) continue
                        c2.stress = (c2.stress + 0.3f).coerceAtMost(1f)
                    }
                    // remember how close and from where the player kills
                    val ctrl = ents[ctrlId]
                    if (ctrl != null) {
                        // Kills closer than 7 m count as near. Only the last six kill spots are
                        // kept.
                        if (Math.hypot((ctrl.x - e.x).toDouble(), (ctrl.z - e.z).toDouble()) < 7.0) killsNear++ else killsFar++
                        camps.add(floatArrayOf(ctrl.x, ctrl.z))
                        if (camps.size > 6) camps.removeAt(0)
                        if (dbg and 0x80 != 0) Log.i(TAG, "learned near $killsNear far $killsFar camps ${camps.size}")
                    }
                }
                set(e, JSONObject().put("state", "die"))
                sparkle(e.x, e.y + e.tall * 0.5f, e.z, 16, "#ffb040")
                sparkle(e.x, e.y + e.tall * 0.4f, e.z, 5, "#303030", true)
            } else {
                set(e, JSONObject().put("state", "hurt"))
                dead = false
            }
            JSONObject().put("hp", e.hp.toDouble()).put("dead", dead).toString()
        }
        // The dead event is queued under a separate lock block after the damage result is built.
        if (dead) {
            synchronized(lock) {
                events.add(JSONObject().put("t", "dead").put("a", s.optString("id")).put("tag", tag).toString())
            }
            return out
        }
        return out
    }

}
