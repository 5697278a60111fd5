package quavifen

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * AABB collision against a list of solids, plus helpers for overlap tests,
 * hit sides, substep counts, jump speed and approaching a target value.
 */
object Physics {
    /**
     * Contacts within SKIN don't count as overlap, so a box resting flush against a solid is not
     * pushed again.
     */
    private const val SKIN = 0.001f

    /** the refs of the solids hit on each side, and the resolved position. */
    class Hit {
        var x = 0f
        var y = 0f
        var left: Any? = null
        var right: Any? = null
        var top: Any? = null
        var bottom: Any? = null
        fun clear() { left = null; right = null; top = null; bottom = null }
    }

    /** a mutable AABB (left, top, right, bottom); a oneway solid only blocks from
     *  above. [ref] is reported in [Hit] when it is hit. */
    class Solid(var l: Float, var t: Float, var r: Float, var b: Float, var oneway: Boolean, var ref: Any?)

    /** moves along x, then y, pushing out of overlapping solids; records the result in [hit]. */
    fun move(x: Float, y: Float, hw: Float, hh: Float, dx: Float, dy: Float, solids: List<Solid>, hit: Hit) {
        /**
         * The Hit is reused across calls, so refs from the previous move are cleared first.
         */
        hit.clear()
        var X = x + dx
        // horizontal
        if (dx != 0f) for (s in solids) {
            if (s.oneway) continue
            // This tests against the old y because the vertical move comes later. y grows
            // downward, with t above b.
            if (y + hh <= s.t + SKIN || y - hh >= s.b - SKIN) continue
            if (X + hw <= s.l + SKIN || X - hw >= s.r - SKIN) continue
            // Each push changes X for the solids tested after it, so list order decides the result
            // when several overlap.
            if (dx > 0) { X = s.l - hw; hit.right = s.ref }
            else { X = s.r + hw; hit.left = s.ref }
        }
        // vertical
        var Y = y + dy
        if (dy != 0f) for (s in solids) {
            // This uses the x already resolved above.
            if (X + hw <= s.l + SKIN || X - hw >= s.r - SKIN) continue
            if (Y + hh <= s.t + SKIN || Y - hh >= s.b - SKIN) continue
            if (dy > 0) {
                // A oneway solid stops a falling box only if the box's bottom started no more than
                // 0.004 below the solid's top. Otherwise the box drops through.
                if (s.oneway && y + hh > s.t + 0.004f) continue
                Y = s.t - hh; hit.bottom = s.ref
            } else {
                // Rising boxes always pass through oneway solids.
                if (s.oneway) continue
                Y = s.b + hh; hit.top = s.ref
            }
        }
        hit.x = X; hit.y = Y
    }

    /**
     * The comparison is strict, so boxes whose edges only touch don't overlap.
     */
    fun overlap(ax: Float, ay: Float, ahw: Float, ahh: Float, bx: Float, by: Float, bhw: Float, bhh: Float): Boolean
        = abs(ax - bx) < ahw + bhw && abs(ay - by) < ahh + bhh

    /** classify which side a hit came from by velocity + center */
    fun side(ax: Float, ay: Float, ahh: Float, avy: Float, bx: Float, by: Float, bhh: Float, bvy: Float): String {
        // A vertical side wins when the relative velocity points into b and a's edge hasn't passed
        // halfway between b's centre and that edge.
        if (avy - bvy > 0 && ay + ahh <= by + bhh * 0.5f) return "bottom"
        if (avy - bvy < 0 && ay - ahh >= by - bhh * 0.5f) return "top"
        // Otherwise the side is left or right by centres, and equal x reports "left".
        return if (ax < bx) "right" else "left"
    }

    /** substep count: enough for slices of at most 1/120 s and for per-substep
     *  travel of at most half of [least], clamped to 1..8. */
    fun steps(dt: Float, speed: Float, least: Float): Int {
        // This is 1/120 s.
        val t = 0.008333334f
        val bt = ceil(dt / t).toInt()
        // A non-positive least turns off the distance rule. For example, speed 5, dt 0.03 and
        // least 0.08 give ceil(0.15 / 0.04) = 4.
        val bd = if (least > 0f) ceil(speed * dt / (least * 0.5f)).toInt() else 1
        // The cap of 8 overrides both rules, so a long dt gives slices longer than 1/120 s.
        return max(1, min(8, maxOf(bt, bd)))
    }

    /**
     * This follows v² = 2gh with signs ignored: gravity 20 and height 2.5 give 10, and the caller
     * picks the direction.
     */
    fun jumpSpeed(height: Float, gravity: Float): Float = sqrt(2f * abs(gravity) * abs(height))
    /**
     * The result never overshoots target, given a non-negative step.
     */
    fun approach(v: Float, target: Float, by: Float): Float = if (v < target) min(target, v + by) else max(target, v - by)
}
