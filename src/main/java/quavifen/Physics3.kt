package quavifen

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Collision, raycasts and grid pathfinding. */
object Physics3 {

    /** A walkable grid of square cells. */
    class Grid(val w: Int, val h: Int, val cell: Float, val height: Float) {
        val wall = BooleanArray(w * h)
        val door = FloatArray(w * h) { -1f }       // door opening: -1 none
        val open = BooleanArray(w * h)             // open area (no ceiling)
        fun at(i: Int, j: Int) = j * w + i
        fun inside(i: Int, j: Int) = i in 0 until w && j in 0 until h
        fun isWall(i: Int, j: Int) = !inside(i, j) || wall[at(i, j)]
        fun isDoor(i: Int, j: Int) = inside(i, j) && door[at(i, j)] >= 0f
        /**
         * Doors only block while their opening is below DOOR_PASS. isWall runs first, so door is
         * never indexed outside the grid.
         */
        fun blocked(i: Int, j: Int) = isWall(i, j) || (door[at(i, j)] >= 0f && door[at(i, j)] < DOOR_PASS)
        fun cellOf(v: Float) = floor(v / cell).toInt()
    }

    /** Axis-aligned obstacle box, solid from y0 to y1. */
    class Box(val x: Float, val z: Float, val hx: Float, val hz: Float, val y0: Float, val y1: Float)

    const val DOOR_PASS = 0.85f
    private const val EPS = 0.001f

    /** Move along one axis with continuous wall slide. x along X (z fixed); else z along Z (x fixed).
     *  Returns the new coordinate; sets hit[0] to true when blocked, if provided. */
    fun slide(g: Grid, x: Float, z: Float, r: Float, d: Float, alongX: Boolean, hit: BooleanArray? = null): Float {
        if (d == 0f) return if (alongX) x else z
        val pos = if (alongX) x else z                       // moving coord
        val perp = if (alongX) z else x                      // fixed coord
        val nv = pos + d
        // EPS narrows the band so a body whose edge lies exactly on a cell boundary doesn't also
        // test the next row. For example, with cell 1, perp 1.5 and r 0.5, both ends fall in cell
        // 1; without EPS the upper end would reach cell 2.
        val c0 = g.cellOf(perp - r + EPS)
        val c1 = g.cellOf(perp + r - EPS)
        // Only the cell holding the leading edge after the move is tested.
        var lead = if (d > 0f) g.cellOf(nv + r) else g.cellOf(nv - r)
        var free = nv
        for (c in c0..c1) {                                  // the bands of cells the body occupies
            val bad = if (alongX) g.blocked(lead, c) else g.blocked(c, lead)
            if (bad) {
                // Puts the body's leading edge EPS short of the blocked cell's near face.
                free = if (d > 0f) lead * g.cell - r - EPS else (lead + 1) * g.cell + r + EPS
                hit?.set(0, true); break
            }
        }
        // free may sit behind pos when the bounds overlap the cell already; only allow forward
        return if (d > 0f) max(pos, free).coerceAtMost(nv) else min(pos, free).coerceAtLeast(nv)
    }

    /** Move along one axis against a solid axis-aligned [b]ox (the grid ignores boxes). [y] is the body's
     *  bottom and [tall] its height, so only boxes it overlaps vertically block it. x along X (z fixed);
     *  else z along Z (x fixed). Keeps the body r clear of the boxes. */
    fun slideBox(b: Box, x: Float, z: Float, y: Float, tall: Float, r: Float, d: Float, alongX: Boolean): Float {
        val free = (if (alongX) x else z) + d
        if (y >= b.y1 - EPS || y + tall <= b.y0 + EPS) return free           // body clears the box entirely
        val nx = if (alongX) free else x; val nz = if (alongX) z else free
        if (abs(nx - b.x) >= b.hx + r || abs(nz - b.z) >= b.hz + r) return free  // not overlapping the box
        // A body already more than 0.004 inside on both axes moves freely, so it can walk out
        // instead of being snapped to a face.
        if (abs(x - b.x) < b.hx + r - 0.004f && abs(z - b.z) < b.hz + r - 0.004f) return free // spawned inside
        return if (alongX) (if (d > 0f) b.x - b.hx - r - EPS else b.x + b.hx + r + EPS)
               else (if (d > 0f) b.z - b.hz - r - EPS else b.z + b.hz + r + EPS)
    }

    /** The highest surface under (x,z) among [boxes] that the body can stand on this frame: above 0, and
     *  within [step] above the body's bottom [y]. Returns 0 when nothing else is in reach. */
    fun floorAt(boxes: List<Box>, x: Float, z: Float, y: Float, r: Float, step: Float): Float {
        var best = 0f
        for (b in boxes) {
            // Only 60% of the radius counts toward the footprint, so a body barely touching a box
            // edge doesn't stand on it.
            if (abs(x - b.x) >= b.hx + r * .6f || abs(z - b.z) >= b.hz + r * .6f) continue
            // Tops higher than y + step are walls, not steps, and are ignored here.
            if (b.y1 <= y + step && b.y1 > best) best = b.y1
        }
        return best
    }

    class Hit {
        var dist = 0f;
        var kind = 0;       // 0 none, 1 wall, 2 ground, 3 ceiling, 4 body
        var x = 0f;
        var y = 0f;
        var z = 0f
        var body = -1       // index into the body buffer when kind == 4
    }

    /** Grid DDA ray (Amanatides & Woo) against blocked cells, plus ground, ceiling and bodies. */
    fun ray(g: Grid, x: Float, y: Float, z: Float, dx: Float, dy: Float, dz: Float, range: Float,
            bodies: FloatArray = FloatArray(0), skip: Int = -1, out: Hit = Hit()): Hit {
        out.kind = 0; out.dist = range; out.body = -1
        val flatLen = hypot(dx, dz)
        if (flatLen > 1e-6f) {
            var i = g.cellOf(x); var k = g.cellOf(z)
            val si = if (dx > 0f) 1 else -1; val sk = if (dz > 0f) 1 else -1
            var txd = if (dx == 0f) Float.MAX_VALUE else abs(g.cell / dx)
            var tzd = if (dz == 0f) Float.MAX_VALUE else abs(g.cell / dz)
            // txd is the ray parameter needed to cross one cell; txn is the parameter at the first
            // boundary. For example, with cell 2, x 3 and dx 1: i = 1, txn = 1, txd = 2.
            var txn = if (dx == 0f) Float.MAX_VALUE else (((if (dx > 0f) i + 1 else i) * g.cell) - x) / dx
            var tzn = if (dz == 0f) Float.MAX_VALUE else (((if (dz > 0f) k + 1 else k) * g.cell) - z) / dz
            // If the start cell is blocked, the hit is at distance 0.
            if (g.blocked(i, k)) { out.kind = 1; out.dist = 0f }
            else {
                var d = 0f
                while (d < out.dist) {
                    if (txn < tzn) { i += si; d = txn; txn += txd } else { k += sk; d = tzn; tzn += tzd }
                    if (d >= out.dist) break
                    if (g.blocked(i, k)) { out.kind = 1; out.dist = d; break }
                }
            }
        }
        // The ground is the plane y = 0.
        if (dy < -1e-6f) { val t = -y / dy; if (t >= 0f && t < out.dist) { out.kind = 2; out.dist = t } }
        if (dy > 1e-6f) { val t = (g.height - y) / dy
            if (t >= 0f && t < out.dist) { val ci = g.cellOf(x + dx * t); val ck = g.cellOf(z + dz * t)
                // The ceiling only counts over cells not marked open. Outside the grid, it always
                // counts.
                if (!g.inside(ci, ck) || !g.open[g.at(ci, ck)]) { out.kind = 3; out.dist = t } } }
        // disc bodies, packed [x, z, baseY, radius, height] — each is a vertical cylinder above baseY
        var b = 0
        // A trailing partial record shorter than 5 floats is ignored.
        while (b * 5 + 4 < bodies.size) {
            val bi = b * 5
            if (b != skip) {
                val bx = bodies[bi]; val bz = bodies[bi + 1]
                val by0 = bodies[bi + 2]; val br = bodies[bi + 3]; val bh = bodies[bi + 4]
                val ox = x - bx; val oz = z - bz
                val a = dx * dx + dz * dz
                if (a > 1e-9f) {
                    val bq = 2f * (ox * dx + oz * dz)
                    val disc = bq * bq - 4f * a * (ox * ox + oz * oz - br * br)
                    if (disc >= 0f) {
                        val sq = sqrt(disc)
                        val t1 = (-bq - sq) / (2f * a); val t2 = (-bq + sq) / (2f * a)
                        // t1 is entry and t2 is exit. If only the exit is ahead, the ray starts
                        // inside the disc.
                        val t = if (t1 >= 0f) t1 else if (t2 >= 0f) 0f else -1f      // entry, 0 when starting inside
                        if (t >= 0f && t < out.dist) {
                            // Height is checked at entry and at the chord's midpoint, so a ray
                            // passing through the cylinder's top or bottom still counts.
                            val tm = (max(t1, 0f) + t2) / 2f
                            val yT = y + dy * t; val yM = y + dy * tm
                            val inY = yT in by0..by0 + bh || yM in by0..by0 + bh
                            if (inY) { out.kind = 4; out.dist = t; out.body = b }
                        }
                    }
                } else if (ox * ox + oz * oz <= br * br) {                              // vertical ray inside the disc
                    // Rising rays meet the bottom cap and falling rays meet the top.
                    val effY = if (dy > 0f) by0 else by0 + bh
                    val t = (effY - y) / dy
                    if (t >= 0f && t < out.dist) { out.kind = 4; out.dist = t; out.body = b }
                }
            }
            b++
        }
        out.x = x + dx * out.dist; out.y = y + dy * out.dist; out.z = z + dz * out.dist
        return out
    }

    fun sees(g: Grid, x: Float, y: Float, z: Float, tx: Float, ty: Float, tz: Float, range: Float): Boolean {
        val dx = tx - x; val dy = ty - y; val dz = tz - z
        val dist = sqrt(dx*dx + dy*dy + dz*dz)
        if (dist > range) return false
        if (dist < 1e-4f) return true
        // Bodies aren't passed, so only walls, ground and ceiling block sight. The target lies at
        // the range, so it is never counted as a hit.
        return ray(g, x, y, z, dx/dist, dy/dist, dz/dist, dist).kind == 0
    }

    private val cellStepI = intArrayOf(1, -1, 0, 0)
    private val cellStepJ = intArrayOf(0, 0, 1, -1)

    /** BFS over free cells toward (tx,tz); returns the farthest path cell centre in a clear line,
     *  or the target itself when it is in a clear line. Null when unreachable. */
    fun pathStep(g: Grid, x: Float, z: Float, tx: Float, tz: Float, limit: Int = 4000): FloatArray? { // [x,z] to walk toward
        val si = g.cellOf(x); val sk = g.cellOf(z)
        val gi = g.cellOf(tx); val gk = g.cellOf(tz)
        // Walls are avoided but closed doors are not, because BFS uses isWall, not blocked.
        if (!g.inside(si, sk) || !g.inside(gi, gk) || g.isWall(gi, gk)) return null
        if (si == gi && sk == gk) return floatArrayOf(tx, tz)
        val prev = IntArray(g.w * g.h) { -1 }
        val queue = IntArray(g.w * g.h); var tail = 0; val start = g.at(si, sk); val goal = g.at(gi, gk)
        // prev doubles as the visited mark: -1 means unseen, and start points to itself.
        prev[start] = start; queue[tail++] = start; var steps = 0
        var head = 0
        // limit caps dequeued cells. If the goal is not reached within it, the result is null.
        while (head < tail && steps++ < limit) {
            val cur = queue[head++]; if (cur == goal) break
            val ci = cur % g.w; val ck = cur / g.w
            for (dir in 0 until 4) {
                val ni = ci + cellStepI[dir]; val nk = ck + cellStepJ[dir]
                if (!g.inside(ni, nk) || g.isWall(ni, nk)) continue
                val next = g.at(ni, nk); if (prev[next] >= 0) continue
                prev[next] = cur; queue[tail++] = next
            }
        }
        if (prev[goal] < 0) return null
        val path = ArrayList<Int>(); var cur = goal
        // The path holds the goal but not the start, and is never empty because start != goal.
        while (cur != start) { path.add(cur); cur = prev[cur] }
        path.reverse()
        var focus = path[0]
        for (i in path.indices) {
            val cell = path[i]
            val cx = (cell % g.w + .5f) * g.cell; val cz = (cell / g.w + .5f) * g.cell
            // The first path cell is kept even when not in line; after that, the scan stops at the
            // first hidden cell.
            if (clearLine(g, x, z, cx, cz)) focus = cell else if (i > 0) break
        }
        // The exact target is returned only when the goal cell is the farthest visible cell and
        // the target itself is in line.
        if (focus == goal && clearLine(g, x, z, tx, tz)) return floatArrayOf(tx, tz)
        return floatArrayOf((focus % g.w + .5f) * g.cell, (focus / g.w + .5f) * g.cell)
    }

    fun clearLine(g: Grid, x: Float, z: Float, tx: Float, tz: Float): Boolean {
        val dx = tx - x; val dz = tz - z; val dist = sqrt(dx*dx + dz*dz)
        if (dist < EPS) return true
        // Samples every quarter cell. For example, cell 2 and dist 5 give 11 samples.
        val steps = (dist / (g.cell * 0.25f)).toInt() + 1
        for (i in 1..steps) {
            val t = i.toFloat() / steps
            val sx = x + dx * t; val sz = z + dz * t
            // wide probe: also test points 0.3 to each side, perpendicular to travel
            val px = -dz / dist; val pz = dx / dist; val w = 0.3f
            if (g.isWall(g.cellOf(sx), g.cellOf(sz))
                || g.isWall(g.cellOf(sx + px * w), g.cellOf(sz + pz * w))
                || g.isWall(g.cellOf(sx - px * w), g.cellOf(sz - pz * w))) return false
        }
        return true
    }

    // launch speed: vy = sqrt(2·g·h) reaches height h under gravity g
    fun jumpSpeed(height: Float, gravity: Float) = sqrt(2f * gravity * height)

    // ---- camera ---------------------------------------------------------
    fun direction(yaw: Float, pitch: Float, out: FloatArray = FloatArray(3)): FloatArray {
        val y = Math.toRadians(yaw.toDouble()); val p = Math.toRadians(pitch.toDouble())
        // Yaw 0 faces -Z and yaw 90 faces +X; positive pitch looks up.
        out[0] = (sin(y) * cos(p)).toFloat(); out[1] = sin(p).toFloat(); out[2] = (-cos(y) * cos(p)).toFloat()
        return out
    }

    /**
     * The inverse of direction's yaw.
     */
    fun yawTo(x: Float, z: Float, tx: Float, tz: Float) = Math.toDegrees(atan2((tx - x).toDouble(), (-(tz - z)).toDouble())).toFloat()

    /**
     * Kotlin's % keeps the sign of the dividend, so d starts in (-360, 360) and the two folds
     * bring it into [-180, 180] to take the short way round. For example, from 350 to 10 gives d =
     * -340, folded to +20.
     */
    fun turnToward(from: Float, to: Float, step: Float): Float {
        var d = (to - from) % 360f; if (d > 180f) d -= 360f; if (d < -180f) d += 360f
        return from + d.coerceIn(-step, step)
    }
}
