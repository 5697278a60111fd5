package quavifen

import android.content.Context
import android.view.TextureView
import android.widget.FrameLayout
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class World(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {

    private class Pain(val x: Float, val z: Float) {
        var left = 1.2f
    }

    private class Splat(val x: Float, val y: Float, val size: Float, val color: String) {
        var left = 1.6f
    }

    private var armorFlash = 0f
    private var beatIn = 0f
    private var energyFlash = 0f
    private var eyeYaw = 0f
    private var hasMap = false
    private var hitLeft = 0f
    private var hitYaw = 0f
    private var lowHealth = 0f
    private var wHeat = 0f
    private var wKick = 0f
    private var wKickV = 0f
    private var wPosted = false
    private var wReloadLeft = 0f
    private var wSwapLeft = 0f
    private var wSwayX = 0f
    private var wSwayY = 0f
    private var wT = 0f
    private var wTwist = 0f
    private var wWall = 0f
    private val hud: Scene
    private val lock = Any()
    private val ents = LinkedHashMap<String, Ent>()
    private var grid: Physics3.Grid? = null
    private val events = ArrayList<String>()
    private val eye = FloatArray(3)
    private val fwd = FloatArray(3)
    private var ctrlId = ""
    private var effW = 0f
    private var effH = 0f
    private var downT = 0f
    private val pains = ArrayList<Pain>()
    private val splats = ArrayList<Splat>()

    private fun painDraw() {
        wPosted = false
        val cx = effW / 2f; val cy = effH / 2f
        val sb = StringBuilder("[")
        fun item(j: String) { if (sb.length > 1) sb.append(','); sb.append(j) }

        // directional markers around the screen centre toward each recent hit source
        val me: Ent?
        synchronized(lock) { me = ents[ctrlId] }
        // Slot counts are fixed, and empty slots are still sent as hidden so items from earlier
        // frames disappear; only the first 4 pains and 14 splats show.
        for (i in 0 until 4) {
            val p = pains.getOrNull(i)
            if (p == null || me == null) {
                item("""{"id":"pain_dir$i","shape":"oval","hide":true,"ms":0,"x":$cx,"y":$cy,"w":1,"h":1}""")
                continue
            }
            // Wraps the relative angle into -180..180; e.g. yawTo 10, eyeYaw 350 gives (200 % 360)
            // - 180 = 20 degrees to the right.
            val rel = (Physics3.yawTo(me.x, me.z, p.x, p.z) - eyeYaw + 540f) % 360f - 180f
            val rad = Math.toRadians(rel.toDouble())
            val ax = cx + sin(rad).toFloat() * effH * 0.55f
            val ay = cy - cos(rad).toFloat() * effH * 0.38f
            // Alpha fades from 220 to 0 over the 1.2 s pain lifetime.
            val a = (220 * (p.left / 1.2f).coerceIn(0f, 1f)).toInt()
            item("""{"id":"pain_dir$i","shape":"oval","color":"#${hex(a)}ff2010","glow":${effH * .09f},""" +
                "\"z\":7,\"ms\":0," +
                """"hide":false,"x":$ax,"y":$ay,"w":${effH * .07f},"h":${effH * .07f}}""")
        }
        // wound splats on the screen glass
        for (i in 0 until 14) {
            val s = splats.getOrNull(i)
            if (s == null) { item("""{"id":"pain_s$i","shape":"oval","hide":true,"ms":0,"x":$cx,"y":$cy,"w":1,"h":1}"""); continue }
            val a = (s.left / 1.6f).coerceIn(0f, 1f)
            val sz = s.size * effH
            item(
                """{"id":"pain_s$i","shape":"oval","color":"#""" +
                    "${hex((235 * a).toInt())}${s.color}\",\"glow\":${0.6f * sz}," +
                    "\"z\":7,\"ms\":0,\"hide\":false,\"x\":${s.x * effW},\"y\":${s.y * effH}," +
                    "\"w\":${sz * 1.3f},\"h\":${sz}}"
            )
        }

        // full-screen tint for armor, energy and low-health flashes
        val tint = when {
            // Armor takes priority over energy, then low health; alpha peaks at 200 when
            // armorFlash is 0.3.
            armorFlash > 0f -> "#${hex((200 * armorFlash / 0.3f).toInt())}80b8ff"
            energyFlash > 0f -> "#${hex((220 * energyFlash / 0.35f).toInt())}e0f0ff"
            // lowHealth 0..1 gives alpha 60..180.
            lowHealth > 0f -> "#${hex((60 + 120 * lowHealth).toInt())}6a0000"
            else -> ""
        }
        val corners = arrayOf(floatArrayOf(0f, 0f), floatArrayOf(effW, 0f), floatArrayOf(0f, effH), floatArrayOf(effW, effH),
            floatArrayOf(cx, 0f), floatArrayOf(cx, effH))   // corners + top/bottom midpoints
        for ((i, cxy) in corners.withIndex()) {
            val (ex, ey) = cxy
            if (tint.length > 0) item(
                """{"id":"pain_v$i","shape":"oval","color":"$tint","glow":${effH * 0.35f},""" +
                    "\"z\":7,\"ms\":0,\"hide\":false,\"x\":$ex,\"y\":$ey," +
                    "\"w\":${0.45f * effH},\"h\":${effH * 0.3f}}"
            ) else item("""{"id":"pain_v$i","shape":"oval","hide":true,"ms":0,"x":$ex,"y":$ey,"w":1,"h":1}""")
        }
        sb.append(']')
        val allGone = pains.isEmpty() && splats.isEmpty() && tint.isEmpty()
        val json = sb.toString()
        // Skips hud.apply when the JSON matches the last one applied; once nothing is visible,
        // painDrawn is cleared so the next frame's JSON is applied again.
        if (json != painDrawn) { hud.apply(json); painDrawn = if (allGone) "" else json }
    }

    private var painDrawn = ""

    private fun weaponStep(dt: Float, lookDx: Float, lookDy: Float) {
        // recoil spring + twist decay
        wKickV += (-wKick * 260f - 22f * wKickV) * dt; wKick += wKickV * dt
        // max(0, ...) stops the twist from flipping sign when dt exceeds 0.1.
        wTwist *= max(0f, 1f - 10f * dt)
        // sway follows the look delta, spring-damped
        wSwayX += (-lookDx * 0.06f - wSwayX) * (8f * dt).coerceAtMost(1f)
        wSwayY += (0.04f * lookDy - wSwayY) * (8f * dt).coerceAtMost(1f)
        wSwayX = wSwayX.coerceIn(-1f, 1f); wSwayY = wSwayY.coerceIn(-1f, 1f)
        if (wReloadLeft > 0f) {
            wReloadLeft -= dt
            // Clamping to 0 makes the reloaded event fire only once per reload.
            if (wReloadLeft <= 0f) { wReloadLeft = 0f; events.add("""{"t":"reloaded"}""") }
        }
        if (wSwapLeft > 0f) wSwapLeft = (wSwapLeft - dt).coerceAtLeast(0f)
        // screen-glass overlays
        wHeat = (wHeat - 1.8f * dt).coerceAtLeast(0f)
        wT += dt
        if (hitLeft > 0f) hitLeft = (hitLeft - dt).coerceAtLeast(0f)
        for (hit in pains) hit.left -= dt
        pains.removeAll { it.left <= 0f }
        for (s in splats) s.left -= dt
        splats.removeAll { it.left <= 0f }
        armorFlash = (armorFlash - dt).coerceAtLeast(0f)
        energyFlash = (energyFlash - dt).coerceAtLeast(0f)
        hitYaw *= max(0f, 1f - 7f * dt)   // back-hit yaw kick decays

        // low-health loop + heartbeat
        ents[ctrlId]?.let { me ->
            if (me.hpMax > 0f) lowHealth = if (me.hp > 0f) ((0.3f - me.hp / me.hpMax) / 0.3f).coerceIn(0f, 1f) else 0f
        }
        if (lowHealth > 0f && downT < 0f) {
            beatIn -= dt
            if (beatIn <= 0f) {
                // The beat interval shrinks from 1.05 s to 0.70 s as lowHealth rises.
                beatIn = 1.05f - 0.35f * lowHealth
                hud.effect("heartbeat", 0.5f + 0.5f * lowHealth, 0f)
            }
        }
        // low-health wobble (extra hand tremor added like sway)
        ents[ctrlId]?.let { me ->
            if (me.hpMax > 0f && me.hp > 0f && me.hp / me.hpMax < 0.3f) {
                // Added after the clamp, so sway can exceed ±1 by up to 0.03.
                wSwayX += sin(wT * 9.0).toFloat() * 0.03f
                wSwayY += sin(wT * 7.3).toFloat() * 0.03f
            }
        }
        // short ray toward the wall ahead → closeness
        var cl = 0f     // 1 = up against it
        if (ents[ctrlId] != null && hasMap) {
            val hr = Physics3.ray(grid, eye[0], eye[1] - 0.15f, eye[2], fwd[0], 0f, fwd[2], 1.1f)
            val d = if (hr.kind != 0) hr.dist else 1.1f
            // d 0.4 or less gives 1, 1.1 gives 0, 0.75 gives 0.5.
            cl = ((1.1f - d) / 0.7f).coerceIn(0f, 1f)
        }
        wWall += (cl - wWall) * (7f * dt).coerceAtMost(1f)
    }

}
