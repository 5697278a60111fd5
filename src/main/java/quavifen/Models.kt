package quavifen

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Wavefront `.obj` importer producing the interleaved vertex layout of
 * [MapMesh] (11 floats per vertex: pos, normal, uv, rgb).
 *
 * Reads positions, texture coordinates, normals and faces; other statements
 * are skipped. A face referencing a missing position yields an empty array.
 * The result is rescaled to a unit box with x and z centred on the origin and
 * y starting at 0; texture v is flipped.
 */
object Models {

    /** Parse Wavefront [text] into the interleaved mesh layout. */
    fun obj(text: String): FloatArray {
        val pos = ArrayList<FloatArray>()
        val uv = ArrayList<FloatArray>()
        val nrm = ArrayList<FloatArray>()
        val out = MapMesh.Bucket()
        // The count covers triangles across the whole file, not per face, for the MAX_TRIANGLES
        // cap.
        var tris = 0

        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line[0] == '#') continue
            // The line is already trimmed, so splitting on whitespace runs never yields an empty
            // first token.
            val tok = line.split(Regex("\\s+"))
            when (tok[0]) {
                "v" -> if (tok.size >= 4) pos.add(floatArrayOf(num(tok[1]), num(tok[2]), num(tok[3])))
                "vt" -> if (tok.size >= 3) uv.add(floatArrayOf(num(tok[1]), 1f - num(tok[2])))
                "vn" -> if (tok.size >= 4) nrm.add(floatArrayOf(num(tok[1]), num(tok[2]), num(tok[3])))
                "f" -> {
                    // corners: "v", "v/t", "v//n", "v/t/n"; fan-triangulate n-gons
                    val corners = tok.drop(1).map { it.split('/') }
                    // Fan triangulation turns n corners into n - 2 triangles; a quad becomes
                    // (0,1,2) and (0,2,3). Fewer than three corners emit nothing.
                    for (k in 1 until corners.size - 1) {
                        // Once the cap is reached, every later face also stops here, while v, vt
                        // and vn lines are still read.
                        if (tris >= MAX_TRIANGLES) break
                        val tri = arrayOf(corners[0], corners[k], corners[k + 1])
                        // This return leaves obj() itself, so one bad position index discards
                        // every triangle already emitted.
                        val vs = tri.map { pick(pos, it.getOrNull(0)) ?: return FloatArray(0) }
                        // flat face normal from the triangle (used when no vn)
                        val ux = vs[1][0] - vs[0][0]; val uy = vs[1][1] - vs[0][1]; val uz = vs[1][2] - vs[0][2]
                        val vx = vs[2][0] - vs[0][0]; val vy = vs[2][1] - vs[0][1]; val vz = vs[2][2] - vs[0][2]
                        // This is the cross product u × v, so its direction follows the face's
                        // corner order.
                        var nx = uy * vz - uz * vy; var ny = uz * vx - ux * vz; var nz = ux * vy - uy * vx
                        // The floor on the length keeps a degenerate triangle from dividing by
                        // zero; its normal then stays near zero.
                        val len = sqrt(nx * nx + ny * ny + nz * nz).coerceAtLeast(1e-9f)
                        nx /= len; ny /= len; nz /= len
                        for (i in 0..2) {
                            // For "v//n" the split leaves an empty middle slot, so the uv lookup
                            // returns null and falls back to 0,0.
                            val n = pick(nrm, tri[i].getOrNull(2))
                            val t = pick(uv, tri[i].getOrNull(1))
                            // The colour is white, so the texture is left unshaded.
                            out.put(vs[i][0], vs[i][1], vs[i][2],
                                n?.get(0) ?: nx, n?.get(1) ?: ny, n?.get(2) ?: nz,
                                t?.get(0) ?: 0f, t?.get(1) ?: 0f, 1f, 1f, 1f)
                        }
                        tris++
                    }
                }
                else -> {} // other statements are ignored
            }
        }

        val verts = out.array()
        if (verts.isEmpty()) return verts
        // normalize to a unit box: x/z centred on the origin, y from 0 up
        val lo = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE)
        val hi = floatArrayOf(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        var i = 0
        // Bounds come from the position floats only, stepping one whole vertex at a time.
        while (i < verts.size) { for (a in 0..2) { lo[a] = min(lo[a], verts[i + a]); hi[a] = max(hi[a], verts[i + a]) }; i += MapMesh.STRIDE }
        i = 0
        while (i < verts.size) {
            for (a in 0..2) {
                // Each axis is stretched to span 1 on its own, so proportions change: a 4×2 box
                // maps x to -0.5..0.5 and y to 0..1. The floor on r keeps a flat axis from
                // dividing by zero.
                val r = (hi[a] - lo[a]).coerceAtLeast(1e-6f)
                val center = if (a == 1) lo[a] else (lo[a] + hi[a]) / 2f   // y starts at 0; x and z are centred
                verts[i + a] = (verts[i + a] - center) / r
            }
            i += MapMesh.STRIDE
        }
        return verts
    }

    const val MAX_TRIANGLES = 20000 // upper bound on triangles read from one file

    /** "1.5" → 1.5; malformed → 0. */
    private fun num(s: String): Float = s.toFloatOrNull() ?: 0f

    /** 1-based index (negatives count from the end); null when missing, malformed or out of range. */
    private fun pick(list: ArrayList<FloatArray>, s: String?): FloatArray? {
        val i = s?.toIntOrNull() ?: return null
        // With 10 entries, "3" gives index 2 and "-1" gives the last entry. "0" becomes -1 and
        // yields null.
        val idx = if (i < 0) list.size + i else i - 1
        return list.getOrNull(idx)
    }
}
