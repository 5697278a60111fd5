/*
 * Sorts entities nearest-first by squared horizontal (x/z) distance from a fixed origin; y is
 * ignored, and skipping the square root keeps the same order.
 */
package quavifen

import kotlin.comparisons.compareValues

/** Orders entities by squared x/z distance from [origin]. */
internal class FrameDistanceComparator(private val origin: World.Ent) : Comparator<World.Ent> {
    override fun compare(a: World.Ent, b: World.Ent): Int {
        val da = (a.x - origin.x) * (a.x - origin.x) + (a.z - origin.z) * (a.z - origin.z)
        val db = (b.x - origin.x) * (b.x - origin.x) + (b.z - origin.z) * (b.z - origin.z)
        return compareValues(da, db)
    }
}
