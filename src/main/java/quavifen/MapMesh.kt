package quavifen

/**
 * Turns a [Physics3.Grid] into vertex buffers, one per texture and per
 * 16x16-cell chunk, UV-mapped per cell, with a per-vertex ambient-occlusion
 * shade baked into the vertex colour.
 */
object MapMesh {
    /** chunk size in cells; buffers are keyed by texture and chunk */
    const val CHUNK = 16

    // darkening of a floor/ceiling grid point per wall cell touching it
    private const val FLOOR_DARK = 0.20f

    /**
     * These are the dark ends of the ramps in edge(). Where bands overlap, the shade is their
     * product: a wall foot in a sealed corner gets 0.50 × 0.55 = 0.275.
     */
    private const val FOOT = 0.50f   // shade at the foot of a wall
    private const val HEAD = 0.68f   // shade at the top of a wall facing a closed cell

    private const val CORNER = 0.55f   // shade at a wall side next to a wall at its corner

    /** distance over which each shade band ramps from its dark level up to full light */
    private const val REACH = 0.90f

    /** linear ramp from [dark] at distance 0 up to 1 at [REACH] world units. */
    private fun edge(d: Float, dark: Float): Float {
        // The clamp keeps negative distances at dark and anything past REACH at full light. For
        // example, d = 0.45 with FOOT gives 0.5 + 0.5 × 0.5 = 0.75.
        val k = (d / REACH).coerceIn(0f, 1f)
        return dark + (1f - dark) * k
    }

    /** floats per vertex (pos+nrm+uv+rgb) */
    const val STRIDE = 11

    /**
     * Build every textured buffer of a map (walls, floor, ceiling) from [g] and
     * its per-cell texture arrays. Returns interleaved floats keyed "tex#cx,cy"
     * (texture + chunk).
     *   - walls: each wall cell with a texture emits a face toward every
     *     non-wall neighbour, [wallH] high, cut into [sub] columns and rows
     *     proportional to its height
     *   - floor + ceiling: each non-wall cell emits a facet at y=0 and, unless
     *     the cell is open, one at the grid height, cut into [sub] x [sub] quads
     */
    fun build(
        g: Physics3.Grid,
        wallTex: Array<String>,
        floorTex: Array<String>,
        ceilTex: Array<String>,
        wallH: FloatArray,
        sub: Int = cuts(g.w * g.h),  // subdivision by map size unless pinned
    ): Map<String, FloatArray> {
        // This map keeps insertion order, so keys come out in the order the row-major scan first
        // reaches each bucket. mapValues at the end keeps that order.
        val out = LinkedHashMap<String, Bucket>()   // chunked vertex accumulators
        val cs = g.cell

        fun bucket(tex: String, x: Int, y: Int): Bucket {
            // Cell indices are non-negative, so integer division floors. Cell (17, 3) lands in
            // chunk 1,0 under the key "$tex#1,0".
            val cx = x / CHUNK; val cy = y / CHUNK
            val key = "$tex#$cx,$cy"
            return out.getOrPut(key) { Bucket() }
        }

        /** shade of grid point (px,py) seen from non-wall cell (cx,cy): darkened by
         *  [FLOOR_DARK] for each wall among the other cells touching the point.
         *  Returns the multiplier (1 = open, smaller = darker). */
        fun corner(cx: Int, cy: Int, px: Int, py: Int): Float {
            // This counts walls among the up to three other cells sharing the point (px-1..px by
            // py-1..py). The result ranges from 1 down to 1 - 3 × 0.20 = 0.40.
            var walls = 0
            for (ddx in -1..0) for (ddy in -1..0) {
                val ax = px + ddx; val ay = py + ddy
                if (ax == cx && ay == cy) continue
                if (g.isWall(ax, ay)) walls++  // wall cell occludes
            }
            return 1f - walls * FLOOR_DARK
        }

        for (y in 0 until g.h) for (x in 0 until g.w) {
            val i = g.at(x, y)
            if (g.wall[i]) {
                val tex = wallTex[i]
                // An empty wall texture emits no faces for this cell.
                if (tex.isEmpty()) continue
                // A wall two cells high with sub = 3 gets round(2 × 3) = 6 rows, and a very low
                // wall still gets 1.
                val hh = wallH[i]
                // rows of quads up the wall, matching the per-cell subdivision
                val rows = Math.max(1, Math.round(hh / cs * sub))
                for (dir in 0 until 4) {
                    // Face directions come in the order (0,-1), (1,0), (0,1), (-1,0), and the face
                    // normal is (fx, 0, fy).
                    val fx = intArrayOf(0, 1, 0, -1)[dir]; val fy = intArrayOf(-1, 0, 1, 0)[dir]
                    val nx = x + fx; val ny = y + fy
                    // No face is built toward the outside of the grid.
                    if (!g.inside(nx, ny)) continue
                    // open side = adjacent cell is not a wall
                    if (g.wall[g.at(nx, ny)]) continue
                    // tangent along the face and the face's start corner on the shared edge
                    val tx = -fy
                    // The tangent in x/z is (tx, fx), a quarter turn from the normal. For fy = -1
                    // the origin is (x·cs, y·cs) and the face runs along +x.
                    val ox = (x + 0.5f) * cs + fx * cs / 2f - tx * cs / 2f
                    val oz = (y + 0.5f) * cs + fy * cs / 2f - fx * cs / 2f
                    // These are the cells beside the open neighbour, one step back and one step
                    // forward along the tangent. A wall there makes an inside corner with this
                    // face.
                    val sideA = g.isWall(nx - tx, ny - fx)   // wall at the start corner
                    val sideB = g.isWall(nx + tx, ny + fx)   // wall at the end corner
                    val sealed = !g.open[g.at(nx, ny)]   // neighbour has a ceiling

                    fun shade(dd: Float, uu: Float): Float {
                        // foot band, head band under a ceiling, and a band at each
                        // side that meets another wall
                        var s = edge(dd, FOOT)
                        // This is the distance down from the wall top, so the head band darkens
                        // the upper edge.
                        val fromTop = hh - dd
                        if (sealed) s *= edge(fromTop, HEAD)
                        // uu is a 0..1 fraction along the face, scaled by cs into world units to
                        // match REACH.
                        if (sideA) s *= edge(uu * cs, CORNER)
                        if (sideB) s *= edge((1f - uu) * cs, CORNER)
                        return s
                    }
                    val b = bucket(tex, x, y)
                    for (ri in 0 until rows) for (ci in 0 until sub) {
                        // quad (ci,ri): [t,t1] along the edge, [dd,dd1] up the height;
                        // v runs from the top of the wall down, in cell units
                        val t = ci.toFloat() / sub; val t1 = (ci + 1).toFloat() / sub
                        // dd and dd1 are heights in world units, evenly spaced from 0 to hh.
                        val dd = ri * hh / rows
                        val dd1 = (ri + 1) * hh / rows
                        val ax = ox + tx * cs * t; val az = oz + fx * cs * t
                        val bx = ox + tx * cs * t1; val bz = oz + fx * cs * t1
                        val u0 = t; val u1 = t1
                        // v is 0 at the wall top and hh/cs at the foot, so the texture repeats
                        // once per cell of height. A two-cell wall ends at v = 2.
                        val v0 = (hh - dd) / cs; val v1 = (hh - dd1) / cs
                        // Shade is computed per vertex, so more columns and rows follow the ramps
                        // more closely.
                        val sA = shade(dd, u0); val sB = shade(dd, u1)
                        val sC = shade(dd1, u1); val sD = shade(dd1, u0)
                        // Corners go in the order foot-start, foot-end, top-end, top-start.
                        quad(b,
                            ax, dd, az, bx, dd, bz, bx, dd1, bz, ax, dd1, az,
                            fx.toFloat(), 0f, fy.toFloat(),
                            u0, v0, u1, v0, u1, v1, u0, v1,
                            sA, sB, sC, sD)
                    }
                }
            } else {
                val x0 = x * cs; val y0 = y * cs

                // Each cell shades its own four grid points. The count leaves out this cell, which
                // is never a wall here.
                val c00 = corner(x, y, x, y)
                val c10 = corner(x, y, x + 1, y)
                val c11 = corner(x, y, x + 1, y + 1)
                val c01 = corner(x, y, x, y + 1)

                /** bilinear blend of the four corner shades at fractional (t, u). */
                fun bilerp(a: Float, b: Float, c: Float, d: Float, t: Float, u: Float): Float =
                    (a * (1f - t) + b * t) * (1f - u) + (c * (1f - t) + d * t) * u

                for (pass in 0..1) {
                    val tex = if (pass == 0) floorTex[i] else ceilTex[i]
                    if (tex.isEmpty()) continue
                    if (pass == 1 && g.open[i]) continue   // open cell = no ceiling
                    val level = if (pass == 0) 0f else g.height
                    // Floor normals point up and ceiling normals down, with the same corner order
                    // for both.
                    val n = if (pass == 0) 1f else -1f
                    val b = bucket(tex, x, y)
                    for (ri in 0 until sub) for (ci in 0 until sub) {
                        val t = ci.toFloat() / sub; val t1 = (ci + 1).toFloat() / sub
                        // Unlike the wall loop, dd here is a 0..1 fraction across the cell and is
                        // used for both position and v.
                        val dd = ri.toFloat() / sub; val dd1 = (ri + 1).toFloat() / sub
                        // The argument order puts c00 and c10 on the near row and c01 and c11 on
                        // the far row, with t along x and dd along z.
                        val s00 = bilerp(c00, c10, c01, c11, t, dd)
                        val s10 = bilerp(c00, c10, c01, c11, t1, dd)
                        val s01 = bilerp(c00, c10, c01, c11, t, dd1)
                        val s11 = bilerp(c00, c10, c01, c11, t1, dd1)
                        val xa = x0 + cs * t; val xb = x0 + cs * t1
                        val za = y0 + cs * dd; val zb = y0 + cs * dd1
                        // UVs span 0..1 per cell, so floor and ceiling textures tile once per
                        // cell.
                        quad(b,
                            xa, level, za, xb, level, za, xb, level, zb, xa, level, zb,
                            0f, n, 0f,
                            t, dd, t1, dd, t1, dd1, t, dd1,
                            s00, s10, s11, s01)
                    }
                }
            }
        }
        // snapshot each bucket's interleaved floats
        return out.mapValues { (_, b) -> b.array() }
    }

    /** emits quad a-b-c-d as two triangles (a,b,c) and (a,c,d); each vertex is
     *  pos(3) + nrm(3) + uv(2) + rgb(3), the shade written to all three colour
     *  channels. */
    private fun quad(
        o: Bucket,
        ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float,
        cx: Float, cy: Float, cz: Float, dx: Float, dy: Float, dz: Float,
        nx: Float, ny: Float, nz: Float,
        au: Float, av: Float, bu: Float, bv: Float, cu: Float, cv: Float, du: Float, dv: Float,
        sa: Float, sb: Float, sc: Float, sd: Float,
    ) {
        fun v(x: Float, y: Float, z: Float, u: Float, v: Float, s: Float) =
            o.put(x, y, z, nx, ny, nz, u, v, s, s, s)
        // The two triangles share corners a and c, so each quad adds 6 × STRIDE = 66 floats.
        v(ax, ay, az, au, av, sa)
        v(bx, by, bz, bu, bv, sb)
        v(cx, cy, cz, cu, cv, sc)
        v(ax, ay, az, au, av, sa)
        v(cx, cy, cz, cu, cv, sc)
        v(dx, dy, dz, du, dv, sd)
    }

    /** subdivision per cell side (and per cell of wall height): fewer cuts on
     *  larger maps. */
    fun cuts(squares: Int): Int = when {
        // A 40×40 map (1600 cells) still gets 3 cuts, 80×80 gets 2, and anything larger gets 1.
        squares <= 1600 -> 3
        squares <= 6400 -> 2
        else -> 1
    }

    /** one textured chunk's growable vertex bucket */
    class Bucket {
        // growable float bag; array() snapshots the filled part
        var data = FloatArray(1024)
        /**
         * n counts the floats filled; data beyond n is spare capacity.
         */
        var n = 0

        fun put(vararg v: Float) {
            // The buffer doubles, or jumps straight to the needed size when one put exceeds
            // double, so appends stay amortised constant time.
            if (n + v.size > data.size) data = data.copyOf(maxOf(data.size * 2, n + v.size))
            v.copyInto(data, n); n += v.size
        }

        /**
         * This returns a trimmed copy, so later puts don't appear in arrays already handed out.
         */
        fun array(): FloatArray = data.copyOf(n)
    }
}
