/*
 * Sorts entities nearest-first by true horizontal distance from a fixed origin, using hypot on x
 * and z converted to Double; y is ignored.
 */
package quavifen

import kotlin.comparisons.compareValues
import kotlin.math.hypot

/** Orders entities by x/z distance from [origin]. */
internal class SoldierDistanceComparator(private val origin: World.Ent) : Comparator<World.Ent> {
    override fun compare(a: World.Ent, b: World.Ent): Int {
        val da = hypot((a.x - origin.x).toDouble(), (a.z - origin.z).toDouble())
        val db = hypot((b.x - origin.x).toDouble(), (b.z - origin.z).toDouble())
        return compareValues(da, db)
    }
}
