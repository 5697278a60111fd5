package quavifen

import kotlin.comparisons.compareValues

/** Stable order by entity id, independent of movement. */
internal class SoldierIdComparator : Comparator<World.Ent> {
    /**
     * Entities compare equal only when their ids match.
     */
    override fun compare(a: World.Ent, b: World.Ent): Int = compareValues(a.id, b.id)
}
