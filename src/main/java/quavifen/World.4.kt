package quavifen

import android.content.Context
import android.view.TextureView
import android.widget.FrameLayout
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class World(ctx: Context) : FrameLayout(ctx), TextureView.SurfaceTextureListener {
    private class Chunk(val tex: String, val x: Float, val z: Float, val data: FloatArray) {
        var mesh: Gl3.Mesh? = null
    }
    private class Lamp(val x: Float, val y: Float, val z: Float, val c: FloatArray)
    private var anyOpen = false
    private var count = 0
    private var hasMap = false
    private val lock = Any()
    private val ents = LinkedHashMap<String, Ent>()
    private val lamps = ArrayList<Lamp>()
    private val doors = ArrayList<Door>()
    private var chunks = ArrayList<Chunk>()
    private val trash = ArrayList<Gl3.Mesh>()
    private var grid: Physics3.Grid? = null
    private var boxesStale = false

    @Throws(JSONException::class)
    fun map(json: String): String {
        val j = obj(json)
        val rows = j.optJSONArray("rows") ?: return "{}"
        val h = min(rows.length(), 128); if (h == 0) return "{}"
        var w = 0; for (i in 0 until h) w = max(w, rows.optString(i).length)
        w = min(w, 128)
        val cell = j.optDouble("cell", 2.0).toFloat().coerceIn(0.5f, 10f)
        // The map root sets the default wall/floor/ceiling/height; the legend
        // overrides individual tiles.
        val wallHeight = j.optDouble("height", 3.0).toFloat().coerceIn(1f, 30f)
        val defFloor = texKey(j.opt("floor"), "#5a5a5a")
        val defCeil = if (j.opt("ceil") != false) texKey(j.opt("ceil"), "#3a3a3a") else ""
        val defWall = texKey(j.opt("wall"), "#8a8a8a")
        val legend = j.optJSONObject("legend") ?: JSONObject()
        val lamps = ArrayList<Lamp>()
        val doors = ArrayList<Door>()
        val spawns = JSONArray(); val ids = JSONArray(); val seen = HashMap<String, Int>()
        val g = Physics3.Grid(w, h, cell, wallHeight)
        val wallT = Array(w * h) { "" }
        val floorT = Array(w * h) { "" }
        val ceilT = Array(w * h) { "" }
        val tallH = FloatArray(w * h) { wallHeight }
        var startX = 1.5f * cell
        var startZ = 1.5f * cell
        for (z in 0 until h) {
            val row = rows.optString(z)
            for (x in 0 until w) {
                // Rows shorter than the widest row are padded with wall tiles, so the map edge
                // stays closed.
                val ch = if (x < row.length) row[x] else '#'
                val k = g.at(x, z)
                val def = legend.optJSONObject(ch.toString())
                val cx = (x + 0.5f) * cell
                val cz = (z + 0.5f) * cell
                floorT[k] = if (def != null && def.has("floor")) texKey(def.opt("floor"), "#5a5a5a") else defFloor
                ceilT[k] = if (def != null && def.has("ceil")) (if (def.opt("ceil") != false) texKey(def.opt("ceil"), "#3a3a3a") else "") else defCeil
                if (ceilT[k].isEmpty()) g.open[k] = true
                // A legend entry makes a wall only if it has a "wall" key, even for '#'; without
                // an entry only '#' is a wall.
                val isWall = if (def != null) def.has("wall") else ch == '#'
                if (isWall) {
                    g.wall[k] = true
                    wallT[k] = if (def != null) texKey(def.opt("wall"), "#8a8a8a") else defWall
                    if (def != null && def.has("h")) tallH[k] = def.optDouble("h", wallHeight.toDouble()).toFloat().coerceIn(0.2f, 30f)
                } else if (def != null) {
                    if (def.has("door")) {
                        g.door[k] = 0f   // closed
                        // Orientation is settled once the whole grid is known.
                        doors.add(Door(x, z, texKey(def.opt("door"), "#7a5a30"), false,
                            floatArrayOf(1f, 1f, 1f)))
                    }
                    def.optJSONObject("light")?.let {
                        lamps.add(Lamp(cx, it.optDouble("y", wallHeight * 0.82).toFloat(), cz, lightOf(it)))
                    }
                    if (def.optBoolean("start")) { startX = cx; startZ = cz }
                    // Map-authored spawns: the tile is the marker; each copy gets
                    // its own id, numbered per tag, placed on this tile.
                    def.optJSONObject("spawn")?.let { sp ->
                        val base = JSONObject(sp.toString())
                        val tag = base.optString("id").ifEmpty { base.optString("tag").ifEmpty { "thing" } }
                        // Copies count per tag: two "crate" tiles become crate1 and crate2.
                        val n = (seen[tag] ?: 0) + 1
                        seen[tag] = n
                        val id = tag + n
                        base.put("id", id); base.put("x", cx); base.put("z", cz)
                        spawns.put(base); ids.put(id)
                    }
                }
            }
        }
        val meshes = MapMesh.build(g, wallT, floorT, ceilT, tallH)
        val chunks = ArrayList<Chunk>()
        for (e in meshes) {
            val key = e.key; val data = e.value
            // Keys look like "tex#cx,cz"; lastIndexOf keeps a '#' inside a colour texture key
            // intact.
            val hash = key.lastIndexOf('#'); val tex = key.substring(0, hash)
            val xz = key.substring(hash + 1).split(',')
            val cs = 16
            // Chunk centre in world units: chunk 2 with cell 2 gives (2 + 0.5) * 16 * 2 = 80.
            chunks.add(Chunk(tex, (xz[0].toInt() + 0.5f) * cs * cell, (xz[1].toInt() + 0.5f) * cs * cell, data))
        }
        // Swap in the new geometry: old meshes go to the trash list instead of
        // being freed here.
        synchronized(lock) {
            for (c in this.chunks) c.mesh?.let { trash.add(it) }
            this.chunks = chunks; this.grid = g; hasMap = true
            anyOpen = g.open.any { it }
            this.lamps.clear(); this.lamps.addAll(lamps)
            this.doors.clear()
            for (d in doors)
                // The flag is true when both x-neighbours are walls, so the door spans along x.
                this.doors.add(Door(d.i, d.j, d.tex, g.isWall(d.i - 1, d.j) && g.isWall(d.i + 1, d.j), d.color))
        }
        // Spawns go in only after the new grid and doors are in place.
        if (spawns.length() > 0) apply(spawns.toString())
        // Spawn yaw faces the deepest straight run from the start tile.
        val sx = g.cellOf(startX); val sz = g.cellOf(startZ)
        var bestYaw = 0f; var bestRun = -1
        for ((d, dd) in arrayOf(intArrayOf(0, -1), intArrayOf(1, 0), intArrayOf(0, 1), intArrayOf(-1, 0)).withIndex()) {
            var n = 0
            // The ray stops after 128 tiles. The strict > keeps the earlier direction on ties,
            // with -z (yaw 0) checked first.
            while (n < 128 && !g.isWall(sx + dd[0] * (n + 1), sz + dd[1] * (n + 1))) n++
            if (n > bestRun) { bestRun = n; bestYaw = d * 90f }
        }
        return JSONObject().put("start", JSONObject().put("x", startX).put("z", startZ).put("yaw", bestYaw))
            .put("ids", ids).put("w", w).put("h", h).toString()
    }

    fun apply(json: String) {
        // Parse the whole batch before touching anything.
        val arr = try { JSONArray(json) } catch (e: Exception) { return }
        synchronized(lock) {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id"); if (id.isEmpty()) continue
            if (o.optBoolean("remove")) {
                // Removing an unknown id is a no-op.
                val dead = ents.remove(id) ?: continue
                // A removed static body marks the collision boxes stale.
                if (dead.body == 2) boxesStale = true
                continue
            }
            var e = ents[id]
            if (e == null) {
                // Past 1500 entities new ids are dropped; existing ones still update.
                if (ents.size >= 1500) continue
                // Multiples of 0.618 mod 1 spread seeds over [0, 10): 0, 6.18, 2.36.
                e = Ent(id); e.seed = (count++ * 0.618f % 1f) * 10f
                ents[id] = e
            }
            set(e, o)
        }
        }
    }

    /**
     * Gives def when the key is absent or its value is not numeric.
     */
    private fun optFloat(o: JSONObject, k: String, def: Float) = if (o.has(k)) o.optDouble(k, def.toDouble()).toFloat() else def
}
