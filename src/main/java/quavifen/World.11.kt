package quavifen

import android.content.Context
import android.util.Log
import android.view.TextureView
import android.widget.FrameLayout
import org.json.JSONObject

class World(host: Context) : FrameLayout(host), TextureView.SurfaceTextureListener {
    private val ents = LinkedHashMap<String, Ent>()
    private val born = ArrayList<Ent>()

    private var ctrlId: String? = null

    private lateinit var grid: Physics3.Grid
    private lateinit var boxes: List<Physics3.Box>
    private var hasMap = false
    private var gravity = 0f

    private val hud: Scene

    private var dbg = 0
    private var killsNear = 0
    private var killsFar = 0
    private var shakeLeft = 0f
    private var wKickV = 0f
    private var wTwist = 0f

    private val events = ArrayList<String>()
    private val hitFlag = BooleanArray(1)
    private var touching = HashSet<String>()

    private fun fireAt(e: Ent, c: Chase, g: Gun, t: Ent, dist: Float, spreadK: Float) {
        val ox = e.x; val oy = e.y + e.tall * 0.72f; val oz = e.z
        val ty = t.y + t.tall * 0.62f
        // spread grows with stress, target speed and distance; it tightens as kills mount
        val skill = (c.stress + 2.4f + 2.0f * Math.hypot(t.vx.toDouble(), t.vz.toDouble()).div(4.5).toFloat().coerceIn(0f,1f) + dist / 8f)
        // Each kill takes 3% off the spread, floored at 0.70 after 10 kills.
        val volley = (1f - (killsNear + killsFar) * 0.03f).coerceIn(0.70f, 1.0f)
        // the opening shot of a burst right after a mode change scatters wider
        val drama = if (c.modeT < 1.5f && c.burstLeft >= g.burst.minus(1)) 1.8f else 1.0f
        val spread = g.spread * spreadK * drama * skill * volley
        val yaw = Physics3.yawTo(ox, oz, t.x, t.z) + (Math.random().toFloat() - 0.5f) * spread
        val pitch = Math.toDegrees(Math.atan2((ty - oy).toDouble(), dist.toDouble())).toFloat() + (Math.random().toFloat() - 0.5f) * spread * 0.6f
        val d = Physics3.direction(yaw, pitch)
        val targetBox = floatArrayOf(t.x, t.z, t.y, t.radius, t.tall)
        val hit = Physics3.ray(grid, ox, oy, oz, d[0], d[1], d[2], g.range + 2f, targetBox)

        var mf = ents["__mf_${e.id}"]
        if (mf == null) { mf = Ent("__mf_${e.id}"); born.add(mf) }
        mf.hide = false; mf.shadow = false; mf.kind = "none"; mf.h = 0f
        mf.x = ox + d[0] * 0.6f; mf.y = oy; mf.z = oz + d[2] * 0.6f
        mf.light = lightOf(JSONObject().put("color", "#ffc070").put("power", 4).put("range", 7))
        mf.ttl = 0.06f; mf.fade = true
        sparkle(mf.x, mf.y, mf.z, 4, "#ffe0a0")
        noiseAt("shoot", ox, oz, 0.85f)

        if (hit.kind == 4) {
            // A hit above 80% of the target's height counts as the head.
            val part = if ((hit.y - t.y) / t.tall > 0.8f) "head" else "body"
            events.add(JSONObject().put("t", "shot").put("a", e.id).put("b", t.id).put("dist", dist.toDouble()).put("part", part).toString())
            if (t.id == ctrlId) { wKickV += 5.0f; wTwist += if (Math.random()<0.5) 1.2f else -1.2f; painFrom(ox, oz) }
        } else {
            // The spark is set 0.08 back along the ray so it sits in front of the surface.
            sparkle(hit.x - d[0]*0.08f, hit.y - d[1]*0.08f, hit.z - d[2]*0.08f, 5, "#ffc860")
            // player close-miss reaction: the round passed within 1.6 of the player
            val trel = t.x - ox; val trel2 = t.z - oz
            val along = trel*d[0] + trel2*d[2]
            // Only counts when the target lies ahead on the ray and not more than 0.5 past where
            // the round stopped.
            if (along > 0 && along < hit.dist + 0.5f) {
                val px = ox + d[0]*along - t.x; val pz = oz + d[2]*along - t.z
                if (px*px + pz*pz < 1.6f*1.6f && t.id == ctrlId) { hud.effect("whizz", 0.7f, 0f); shakeLeft = Math.max(shakeLeft, 0.06f) }
            }
        }
    }

    // firing-line rule: count teammates on the same target that are nearer to it and already
    // within their striking range
    private val MAX_STRIKERS: Int

    private fun strikersAhead(e: Ent, c: Chase, t: Ent, dist: Float): Int {
        var ahead = 0
        for (other in ents.values) {
            if (other === e || other.state == "die" || other.state == "dead") continue
            val oc = other.chase ?: continue
            // Teammates holding a kept distance never count as strikers.
            if (oc.target != c.target || oc.keep > 0f) continue
            val od = Math.sqrt(((t.x - other.x) * (t.x - other.x) + (t.z - other.z) * (t.z - other.z)).toDouble()).toFloat()
            if (od < dist && od <= oc.range + 0.4f) ahead++
        }
        return ahead
    }

    private fun hunt(e: Ent, c: Chase, dt: Float) {
        val t = ents[c.target]
        if (t == null || e.state == "die" || e.state == "dead") { e.vx = 0f; e.vz = 0f; return }
        val dx = t.x - e.x; val dz = t.z - e.z
        val dist = Math.sqrt((dx * dx + dz * dz).toDouble()).toFloat()
        val seen = dist <= c.sight &&
                Physics3.sees(grid, e.x, e.y + e.tall * 0.85f, e.z, t.x, t.y + t.tall * 0.6f, t.z, c.sight)
        if (seen != c.seeing) {
            c.seeing = seen; event(if (seen) "see" else "lost", e.id, t.id, null)
            // first sighting → alert bark
            if (seen && !c.alerted) { c.alerted = true; e.voice?.get("alert")?.let { noiseAt(it, e.x, e.z) } }
        }
        if (seen) { c.lastX = t.x; c.lastZ = t.z }
        if (dist > c.range + 0.5f) c.near = false   // far enough → stop standing, chase again

        c.wait -= dt

        var vx = 0f; var vz = 0f
        var spd = if (c.run > c.speed && dist > 8f) c.run else c.speed  // run only when far

        val hurtenough = e.hpMax > 0 && e.hp / e.hpMax < c.retreat
        if (seen && hurtenough && dist < c.sight * 0.6f) {
            vx = -dx / dist * c.speed; vz = -dz / dist * c.speed
        } else if (seen && c.keep == 0f && dist <= c.range + 2.5f && strikersAhead(e, c, t, dist) >= MAX_STRIKERS) {
            // enough teammates already strike: hold a spot beside the line instead of stacking in it
            val slot = Math.min(Math.max((dist - (c.range + 1.6f)) / 1.2f, -1f), 1f) * c.speed   // keep shoulder-width back (close the gap if too far)
            // The id hash parity fixes the side, so each entity always sidesteps the same way.
            val side = if ((e.id.hashCode() and 1) == 0) 1f else -1f
            vx = -dz / dist * side * c.speed * 0.45f + dx / dist * slot
            vz =  dx / dist * side * c.speed * 0.45f + dz / dist * slot
            c.near = false
        } else if (seen && dist <= Math.max(c.range, c.keep)) {
            // in reach: stand (or back off when inside the kept distance) and strike on the clock
            if (c.keep > 0f && dist < c.keep * 0.7f) { vx = -dx / dist * c.speed * 0.6f; vz = -dz / dist * c.speed * 0.6f }
            // On first entering range, the first strike waits at least 0.5 s.
            if (dist <= c.range && !c.near) { c.near = true; c.wait = Math.max(c.wait, 0.5f) }
            if (dist <= c.range && c.wait <= 0f) {
                c.wait = c.every
                events.add(JSONObject().put("t", "reach").put("a", e.id).put("b", t.id).put("dist", dist.toDouble()).toString())
                if (dbg and 0x80 != 0) Log.i("WheeelWorld", "reach ${e.id} d ${dist}")
                e.voice?.get("attack")?.let { noiseAt(it, e.x, e.z) }
                if (t.id == ctrlId) { wKickV += 7.0f; wTwist += if (Math.random()<0.5) 1.8f else -1.8f; shakeLeft = Math.max(shakeLeft, 0.15f); painFrom(e.x, e.z) }
            }
        } else if (seen) {
            vx = spd * (dx / dist); vz = spd * (dz / dist)
        } else if (!c.lastX.isNaN()) {
            // route-follow to the last-seen spot, rebuilding the next waypoint every 0.4 s
            c.wayIn -= dt
            if (c.wayIn <= 0f || c.wayX.isNaN()) {
                c.wayIn = 0.4f
                // Without a map the entity heads straight for the last-seen spot; a null step
                // drops that spot.
                val w: FloatArray? = if (hasMap) Physics3.pathStep(grid, e.x, e.z, c.lastX, c.lastZ, 3000) else floatArrayOf(c.lastX, c.lastZ)
                if (w == null) { c.lastX = Float.NaN; c.wayX = Float.NaN } else { c.wayX = w[0]; c.wayZ = w[1] }
            }
            if (!c.wayX.isNaN()) {
                val ddx = c.wayX - e.x; val ddz = c.wayZ - e.z
                val dd = Math.sqrt((ddx * ddx + ddz * ddz).toDouble()).toFloat()
                if (dd > 0.3f) { vx = spd * (ddx / dd); vz = spd * (ddz / dd) }
                val foot = (c.lastX - e.x) * (c.lastX - e.x) + (c.lastZ - e.z) * (c.lastZ - e.z)
                // The squared distance 0.5 means within about 0.71 of the spot.
                if (foot < 0.5f) { c.lastX = Float.NaN; c.wayX = Float.NaN }   // reached the spot, nothing there
            }
            // else: no route → stand rather than press a wall
        }

        // At 60 fps about 13% of the velocity gap closes each frame; long frames snap to the
        // target velocity.
        val ease = (dt * 8f).coerceAtMost(1f)
        e.vx += (vx - e.vx) * ease
        e.vz += (vz - e.vz) * ease

        // turn toward the target while it is seen, else toward the next waypoint
        val px = if (seen) t.x else if (!c.wayX.isNaN()) c.wayX else Float.NaN
        // pz is read only when px is set, so a NaN wayZ is never used.
        val pz = if (seen) t.z else c.wayZ
        if (!px.isNaN()) e.yaw = Physics3.turnToward(e.yaw, Physics3.yawTo(e.x, e.z, px, pz), 360f * dt)

        val moving = Math.sqrt((e.vx * e.vx + e.vz * e.vz).toDouble()).toFloat()
        if (moving > 0.5f) {
            // stepIn falls by half the distance covered, so a step sounds every 1.1 units
            // travelled.
            e.stepIn -= moving * dt / 2f
            if (e.stepIn <= 0f) { e.stepIn = 0.55f; e.voice?.get("step")?.let { noiseAt(it, e.x, e.z, 0.6f) } }
        }
    }

    private fun move(e: Ent, dtAll: Float) {
        // substeps defeat tunneling: keep each step under 0.4 of a cell, at least 120 steps a
        // second, between 1 and 12 substeps per frame
        val worst = Math.max(Math.abs(e.vx), Math.max(Math.abs(e.vz), Math.abs(e.vy)))
        // Substep count is the larger of the tunneling bound and 120 per second, then clamped;
        // e.g. worst 10, dtAll 0.033, cell 1 gives max(0.825, 3.96), so 4 substeps.
        val steps = Math.ceil(Math.max((worst * dtAll / (grid.cell * 0.4f)).toDouble(), (dtAll * 120f).toDouble())).toInt().coerceIn(1, 12)
        val s = dtAll / steps
        for (i in 0 until steps) {
        e.vy -= gravity * e.gravity * s
        var hitAny = false
        if (e.vx != 0f) {
            hitFlag[0] = false
            // X and z move separately so a block on one axis still lets the body slide along the
            // other; boxes then clip the grid result.
            var want = if (hasMap) Physics3.slide(grid, e.x, e.z, e.radius, e.vx * s, true, hitFlag) else e.x + e.vx * s
            for (b in boxes) {
                val nx = Physics3.slideBox(b, e.x, e.z, e.y, e.tall, e.radius, want - e.x, true)
                if (nx != want) hitFlag[0] = true; want = nx
            }
            if (hitFlag[0]) { hitAny = true; e.vx = -e.vx * e.bounce }
            e.x = want
        }
        if (e.vz != 0f) {
            hitFlag[0] = false
            var want = if (hasMap) Physics3.slide(grid, e.x, e.z, e.radius, e.vz * s, false, hitFlag) else e.z + e.vz * s
            for (b in boxes) {
                val nz = Physics3.slideBox(b, e.x, e.z, e.y, e.tall, e.radius, want - e.z, false)
                if (nz != want) hitFlag[0] = true; want = nz
            }
            if (hitFlag[0]) { hitAny = true; e.vz = -e.vz * e.bounce }
            e.z = want;
        }
        if (hitAny && e.report) {
            event("bump", e.id, null, "wall")
            // After a wall hit on a reporting body with no bounce, the remaining substeps and the
            // vertical step are skipped this frame.
            if (e.bounce == 0f) return
        }
        var ny = e.y + e.vy * s
        val floor = Physics3.floorAt(boxes, e.x, e.z, e.y, e.radius, 0.35f)
        // stop at the floor height under the body; a hard fall raises "land"
        if (ny <= floor) {
            if (!e.ground && e.vy < -3f) event("land", e.id, null, null)
            if (e.report && !e.ground && e.vy < -0.5f) event("bump", e.id, null, "floor")
            // Only falls faster than 1.5 bounce; slower ones settle, and ground is set only when
            // vy ends at zero.
            e.vy = if (e.bounce > 0f && e.vy < -1.5f) -e.vy * e.bounce else 0f
            e.ground = e.vy == 0f; ny = floor
        } else e.ground = false
        // a roof above stops the rise
        if (hasMap && e.vy > 0f && ny + e.tall > grid.height) {
            val cx = grid.cellOf(e.x); val cz = grid.cellOf(e.z)
            if (!grid.inside(cx, cz) || !grid.open[grid.at(cx, cz)]) {
                ny = grid.height - e.tall; e.vy = 0f
                if (e.report) event("bump", e.id, null, "ceil")
            }
        }
        e.y = ny;
        // Bodies are held at -50 and report "out" instead of falling forever.
        if (e.y < -50f) { event("out", e.id, null, null); e.vy = 0f; e.y = -50f; }
        }
    }

    // contacts this frame: a pair that starts touching raises a "touch" event (pairs are keyed
    // by id and remembered in touching); solid pairs are pushed apart
    private fun touches() {
        val now = HashSet<String>()
        val live = ents.values.filter { (it.body != 0 || it.sensor) && !it.hide }
        for (a in live) if (a.body == 1) for (o in live) {
            // Only dynamic bodies drive the outer loop, so a dynamic pair is handled only from the
            // smaller id, while a pair with a non-dynamic body is handled once from the dynamic
            // side.
            if (a === o || (o.body == 1 && a.id.compareTo(o.id) > 0)) continue  // dynamic: each pair once
            if (a.y >= o.y + o.tall || o.y >= a.y + a.tall) continue
            val dx = o.x - a.x; val dz = o.z - a.z; val r = a.radius + o.radius
            if (dx * dx + dz * dz >= r * r) continue
            // The NUL separator keeps ids from running together, so "ab"+"c" and "a"+"bc" give
            // different keys.
            val k = a.id + "\u0000" + o.id; now.add(k)
            // Touch events stop being queued once 64 events are pending this frame.
            if (k !in touching && events.size < 64) {
                events.add(JSONObject().put("t", "touch").put("a", a.id).put("b", o.id)
                    .put("tagA", a.tag).put("tagB", o.tag).toString())
            }
            // A pair whose other body is 2 still raises "touch" but is never separated.
            if (a.solid && o.solid && !a.sensor && !o.sensor && o.body != 2) {
                // The floor keeps the division finite when both centres coincide.
                val dist = Math.sqrt((dx * dx + dz * dz).toDouble()).toFloat().coerceAtLeast(0.001f)
                // Push splits the overlap evenly when both are dynamic, or gives all of it to a;
                // e.g. r 1 and dist 0.8 give push 0.125, moving each body 0.1 apart.
                val push = (r - dist) / dist * (if (o.body == 1) 0.5f else 1f)
                val apx = a.x - dx * push; val apz = a.z - dz * push
                if (hasMap) { a.x = Physics3.slide(grid, a.x, a.z, a.radius, apx - a.x, true); a.z = Physics3.slide(grid, a.x, a.z, a.radius, apz - a.z, false) }
                else { a.x = apx; a.z = apz }
                if (o.body == 1) {
                    val opx = o.x + dx * push; val opz = o.z + dz * push
                    if (hasMap) { o.x = Physics3.slide(grid, o.x, o.z, o.radius, opx - o.x, true); o.z = Physics3.slide(grid, o.x, o.z, o.radius, opz - o.z, false) }
                    else { o.x = opx; o.z = opz }
                }
            }
        }
        // Swapping in this frame's set lets a pair that separated raise "touch" again.
        touching = now
    }

}
