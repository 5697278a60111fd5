package sh.wheeel.shell.apkinspect

/**
 * Pure matching rules for whether an installed app "is" what a catalogue entry
 * names, testable without an Android Context.
 */
object InstalledMatch {

    /**
     * Splits on runs of anything but letters and digits; for example, "Foo-Bar 2" gives foo, bar,
     * 2.
     */
    private fun words(s: String): List<String> =
        s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    /**
     * Does an installed app with this label/system-ness satisfy a [needle]
     * catalogue label?
     *
     * Needles shorter than two characters never match. Exact match always
     * counts. A *whole-word* match counts only for user apps; system apps must
     * match on the label exactly.
     */
    fun label(appLabel: String, needle: String, system: Boolean): Boolean {
        val n = needle.trim().lowercase()
        if (n.length < 2) return false
        val l = appLabel.trim().lowercase()
        if (l == n) return true
        // A needle containing a separator can never equal one word, so it only matches exactly.
        return !system && words(appLabel).contains(n)
    }

    /**
     * Case-insensitive, *separator-complete* package (or bundle) match: one of
     * the package's dot-separated segments equals the needle. A needle that is
     * only a prefix of a segment does not match.
     */
    fun pkg(packageName: String, needle: String): Boolean {
        val n = needle.trim().lowercase()
        if (n.length < 2) return false
        // "com.example.maps" matches "maps" but not "map".
        val segments = packageName.lowercase().split('.')
        return segments.any { it == n }
    }
}
