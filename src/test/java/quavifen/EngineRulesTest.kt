/*
 * Checks engine helpers directly, with no bridge or view: Physics3 rays, sight, path steps and
 * sliding on small grids, MapMesh buffers per texture and chunk, Models' OBJ reading and SynthMath
 * note parsing. Each test builds its own inputs.
 */
package quavifen

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the engine jobs that their tests don't reach. */
class EngineRulesTest {
    /**
     * A w by h Grid with each listed (i, j) cell marked as wall.
     */
    private fun grid(w: Int, h: Int, vararg walls: Pair<Int, Int>) =
        Physics3.Grid(w, h, 1f, 3f).apply { for ((i, j) in walls) wall[at(i, j)] = true }

    @Test
    fun physics3RaysSightPathsAndSliding() {
        val g = grid(5, 5, 3 to 2)
        // Along x from 0.5 the ray meets wall cell (3, 2) at x 3, 2.5 units on.
        Physics3.ray(g, 0.5f, 1f, 2.5f, 1f, 0f, 0f, 10f).run { assertEquals(1, kind); assertEquals(2.5f, dist); assertEquals(3f, x) }
        Physics3.ray(g, 0.5f, 1f, 0.5f, 0f, -1f, 0f, 10f).run { assertEquals(2, kind); assertEquals(1f, dist) }
        assertEquals(3, Physics3.ray(g, 0.5f, 1f, 0.5f, 0f, 1f, 0f, 10f).kind)
        val body = floatArrayOf(0.5f, 3.5f, 0f, 0.5f, 2f)
        // The body lies at z 3.5 on the ray's line, so it is hit after 2.5; skipping body 0 lets
        // the ray run 4.5 on to the grid's edge at z 5.
        Physics3.ray(g, 0.5f, 1f, 0.5f, 0f, 0f, 1f, 10f, body).run { assertEquals(4, kind); assertEquals(2.5f, dist); assertEquals(0, this.body) }
        Physics3.ray(g, 0.5f, 1f, 0.5f, 0f, 0f, 1f, 10f, body, skip = 0).run { assertEquals(1, kind); assertEquals(4.5f, dist) }
        g.open[g.at(0, 0)] = true
        assertEquals(0, Physics3.ray(g, 0.5f, 1f, 0.5f, 0f, 1f, 0f, 10f).kind)

        // Wall cell (3, 2) blocks sight from x 0.5 to 4.5; to x 2.5 it is clear unless the range,
        // here 1, is under the distance of 2.
        assertFalse(Physics3.sees(g, 0.5f, 1f, 2.5f, 4.5f, 1f, 2.5f, 10f))
        assertTrue(Physics3.sees(g, 0.5f, 1f, 2.5f, 2.5f, 1f, 2.5f, 10f))
        assertFalse(Physics3.sees(g, 0.5f, 1f, 2.5f, 2.5f, 1f, 2.5f, 1f))

        // a wall down the middle but for the bottom row: the step is the farthest path cell in sight
        val maze = grid(3, 4, 1 to 0, 1 to 1, 1 to 2)
        // The way to (2.5, 0.5) goes through the open bottom row, so the step is (0.5, 3.5), the
        // farthest path cell seen from the start; a goal in sight is returned as is.
        assertArrayEquals(floatArrayOf(0.5f, 3.5f), Physics3.pathStep(maze, 0.5f, 0.5f, 2.5f, 0.5f), 0f)
        assertArrayEquals(floatArrayOf(0.5f, 2.7f), Physics3.pathStep(maze, 0.5f, 0.5f, 0.5f, 2.7f), 0f)
        // A goal in a wall, or one cut off once row 3 is walled, gives null.
        assertNull(Physics3.pathStep(maze, 0.5f, 0.5f, 1.5f, 1.5f))
        maze.wall[maze.at(1, 3)] = true
        assertNull(Physics3.pathStep(maze, 0.5f, 0.5f, 2.5f, 0.5f))

        val hit = BooleanArray(1)
        // From 2 with radius 0.25 the move stops just short of 2.75, the wall face at 3 less the
        // radius.
        assertEquals(2.749f, Physics3.slide(g, 2f, 2.5f, 0.25f, 1f, true, hit), 1e-5f)
        assertTrue(hit[0])
        assertEquals(1.5f, Physics3.slide(g, 2f, 2.5f, 0.25f, -1f, false), 0f)
        g.wall[g.at(3, 2)] = false
        // A door at 0.5 blocks like the wall; at 0.9 the move reaches 3.
        g.door[g.at(3, 2)] = 0.5f
        assertEquals(2.749f, Physics3.slide(g, 2f, 2.5f, 0.25f, 1f, true), 1e-5f)
        g.door[g.at(3, 2)] = 0.9f
        assertEquals(3f, Physics3.slide(g, 2f, 2.5f, 0.25f, 1f, true), 0f)
        // The box's near face at 2.5 stops the move near 2.25; with 1 in place of 0 the move
        // passes to 3.
        val box = Physics3.Box(3f, 2.5f, 0.5f, 0.5f, 0f, 1f)
        assertEquals(2.249f, Physics3.slideBox(box, 2f, 2.5f, 0f, 1.8f, 0.25f, 1f, true), 1e-5f)
        assertEquals(3f, Physics3.slideBox(box, 2f, 2.5f, 1f, 1.8f, 0.25f, 1f, true), 0f)
        assertEquals(1f, Physics3.floorAt(listOf(box), 3f, 2.5f, 0.7f, 0.25f, 0.4f), 0f)
    }

    @Test
    fun mapMeshBuffersPerTextureAndChunk() {
        val g = grid(2, 1, 0 to 0)
        // Empty names add no buffer, so only three keys come out, each a texture name then its
        // chunk.
        val m = MapMesh.build(g, arrayOf("brick", ""), arrayOf("", "wood"), arrayOf("", "stone"), floatArrayOf(2f, 0f), sub = 1)
        assertEquals(listOf("brick#0,0", "wood#0,0", "stone#0,0"), m.keys.toList())
        val wall = m.getValue("brick#0,0")
        assertEquals(2 * 6 * MapMesh.STRIDE, wall.size)   // one face toward the floor, two cells high
        assertArrayEquals(floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f, 0f, 2f, 0.275f), wall.copyOfRange(0, 9), 1e-5f)
        assertEquals(6 * MapMesh.STRIDE, m.getValue("wood#0,0").size)
        assertEquals(1f, m.getValue("wood#0,0")[4], 0f)
        m.getValue("stone#0,0").run { assertEquals(3f, this[1], 0f); assertEquals(-1f, this[4], 0f) }

        // Twenty cells split into chunks of 16 and 4, each cell adding 9 * 66 floats.
        val long = MapMesh.build(grid(20, 1), Array(20) { "" }, Array(20) { "wood" }, Array(20) { "" }, FloatArray(20))
        assertEquals(mapOf("wood#0,0" to 16 * 9 * 66, "wood#1,0" to 4 * 9 * 66), long.mapValues { it.value.size })
    }

    @Test
    fun modelsReadObjFacesAndCentre() {
        // The quad becomes two triangles, six records of 11 floats, set about the origin, and the
        // texture v of 0.25 reads as 0.75.
        val quad = Models.obj("# a floor tile\nv 0 0 0\nv 2 0 0\nv 2 0 4\nv 0 0 4\nvt 0 0.25\nf 1/1 2/1 3/1 4/1")
        assertEquals(6 * MapMesh.STRIDE, quad.size)
        assertArrayEquals(floatArrayOf(-0.5f, 0f, -0.5f, 0f, -1f, 0f, 0f, 0.75f, 1f, 1f, 1f), quad.copyOfRange(0, 11), 0f)
        assertArrayEquals(floatArrayOf(-0.5f, 0f, 0.5f), quad.copyOfRange(5 * 11, 5 * 11 + 3), 0f)
        val tri = Models.obj("v 0 0 0\nv 1 0 0\nv 0 1 0\nvn 0 0 1\nf -3//1 -2//1 -1//1")
        assertArrayEquals(floatArrayOf(0.5f, 0f, 0f, 0f, 0f, 1f, 0f, 0f), tri.copyOfRange(11, 19), 0f)
        // A face naming a missing vertex 9 empties the whole model.
        assertEquals(0, Models.obj("v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\nf 1 2 9").size)
    }

    @Test
    fun synthMathPitchesAndNoteLines() {
        // Case is ignored, the octave defaults to 4 even when unreadable, and rests, unknown
        // letters and empty names give 0 Hz.
        mapOf("A4" to 440f, "a5" to 880f, "A" to 440f, "C4" to 261.63f, "C#4" to 277.18f, "Db4" to 277.18f,
            "Cb4" to 246.94f, "C#x" to 277.18f, "r" to 0f, "-" to 0f, "H2" to 0f, "" to 0f)
            .forEach { (n, hz) -> assertEquals(n, hz, SynthMath.pitch(n), 0.01f) }
        // Lengths default to 1 when missing or unreadable and clamp to 0.125..16; commas, bars and
        // spaces all separate notes.
        val (f, d) = SynthMath.parse(" C4:2, r | E4:0.01  G4:x A4:99")!!
        assertArrayEquals(floatArrayOf(261.63f, 0f, 329.63f, 392f, 440f), f, 0.01f)
        assertArrayEquals(floatArrayOf(2f, 1f, 0.125f, 1f, 16f), d, 0f)
        // Only rests or nothing give null; 300 notes are cut to 256.
        assertNull(SynthMath.parse("r - _"))
        assertNull(SynthMath.parse("  "))
        assertEquals(256, SynthMath.parse("C4 ".repeat(300))!!.first.size)
        assertTrue(SynthMath.effect(" JUMP") != null && SynthMath.effect("nope") == null)
    }
}
