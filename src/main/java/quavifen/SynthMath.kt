/*
 * Turns note text into frequencies, builds parallel step tables from note lines, and maps named
 * sound-effect kinds to preset layer arrays. parse tokenizes a line and sends each token's name
 * through pitch, which reads the letter from STEPS, an optional sharp or flat, and an octave. The
 * object holds no mutable state. STEPS is its only shared data and only pitch reads it, while
 * effect stands apart from the other two.
 */
package quavifen

import kotlin.math.pow

/**
 * Pure tone-synthesis math: note → Hz, mini note-line → step tables, and
 * the built-in sound-fx presets.
 *
 * A "note line" is whitespace/comma/pipe-separated tokens, each a note
 * name (C,C#/Db,D,...,A,A#/Bb,B; r/- /_ = rest), optionally followed by
 * ":beats". Pitch = A4 440 Hz, octaves via trailing digit (default 4).
 */
object SynthMath {
    /**
     * Semitone offset of each natural note above C within one octave; pitch shifts sharps and
     * flats from these, and the value 9 for A is what the formula subtracts so that A4 lands on
     * 440 Hz.
     */
    private val STEPS = mapOf('C' to 0, 'D' to 2, 'E' to 4, 'F' to 5,
        'G' to 7, 'A' to 9, 'B' to 11)

    /** "C4"/"C#3"/"Db5" etc → Hz; rest/unknown → 0 (silence). */
    fun pitch(name: String): Float {
        val s = name.trim()
        // Rest markers are checked before any letter lookup; equals with ignoreCase makes "R" a
        // rest too, and an empty string returns here before s[0] is read.
        if (s.isEmpty() || s == "-" || s == "_" || s.equals("r", true)) return 0f
        var i = 0
        // s[i++] reads the letter at index 0 and moves i to the accidental; lowercase letters are
        // accepted, and a letter outside A–G gives 0 like a rest.
        val base = STEPS[s[i++].uppercaseChar()] ?: return 0f
        val semis = when {
            i < s.length && s[i] == '#' -> { i++; base + 1 }
            // Only lowercase b counts as a flat and only # as a sharp; a flat on C gives -1, so
            // "Cb4" works out to the B just below C4, about 246.9 Hz.
            i < s.length && s[i] == 'b' -> { i++; base - 1 }
            else -> base
        }
        // Whatever follows the accidental must parse as a whole integer, else octave 4 is used:
        // "A" and "Ax" both give 440 Hz, and "C-1" reads octave -1.
        val octave = s.substring(i).toIntOrNull() ?: 4
        // Counts semitones from A4 and applies 440·2^(n/12); for "C#3", n = (3−4)·12 + 1 − 9 =
        // −20, giving about 138.6 Hz.
        return (440.0 * 2.0.pow(((octave - 4) * 12 + semis - 9) / 12.0)).toFloat()
    }

    /** Parse a note line into (freqs, durationBeats) tables, ≤256 tokens. */
    fun parse(line: String): Pair<FloatArray, FloatArray>? {
        // Splits on runs of whitespace, commas and pipes; the filter drops the empty token a
        // leading comma or pipe would leave, and take(256) silently discards tokens past the cap.
        val toks = line.trim().split(Regex("[\\s,|]+")).filter { it.isNotEmpty() }.take(256)
        // A blank line yields no tokens and returns null.
        if (toks.isEmpty()) return null
        // f and d are parallel: index j holds the frequency and the beat length of token j.
        val f = FloatArray(toks.size); val d = FloatArray(toks.size)
        toks.forEachIndexed { j, tk ->
            val colon = tk.indexOf(':')
            // Only the first colon splits the token, so the name is everything before it and the
            // duration everything after.
            val name = if (colon >= 0) tk.substring(0, colon) else tk
            // Unrecognised names become 0 Hz, so a typo plays as a rest rather than failing the
            // whole line.
            f[j] = pitch(name)
            // A missing, empty or non-numeric duration defaults to 1 beat; a parsed one is clamped
            // to 0.125–16, so "E5:0.05" becomes 0.125 and "E5:40" becomes 16.
            d[j] = (if (colon >= 0) tk.substring(colon + 1).toFloatOrNull() else null)
                ?.coerceIn(0.125f, 16f) ?: 1f
        }
        // A line made only of rests, such as "r - _", returns null just like an empty one, so
        // callers get tables only when at least one note sounds.
        return if (f.any { it > 0f }) f to d else null
    }

    /** Built-in layered fx presets; unknown kinds → null. */
    fun effect(kind: String): Array<FloatArray>? = when (kind.trim().lowercase()) {
        "jump"  -> arrayOf(floatArrayOf(280f, 760f, 0.16f, 0f, 1f, 0.16f))
        "coin", "score", "clear" -> arrayOf(
            floatArrayOf(988f, 988f, 0.07f, 0f, 1f, 0.14f),
            floatArrayOf(1319f, 1319f, 0.22f, 0f, 1f, 0.12f, 0.07f))
        "eat"   -> arrayOf(
            floatArrayOf(988f, 988f, 0.07f, 0f, 1f, 0.14f),
            floatArrayOf(1319f, 1319f, 0.22f, 0f, 1f, 0.12f, 0.07f))
        "hit", "land" -> arrayOf(floatArrayOf(160f, 70f, 0.09f, 0.5f, 0f, 0.3f))
        "hurt"  -> arrayOf(
            floatArrayOf(0f, 0f, 0.18f, 1f, 2f, 0.55f, 0f, 0.12f, 3f),
            floatArrayOf(190f, 120f, 0.22f, 0.3f, 0f, 0.4f, 0f, 1f, 2f))
        "kill"  -> arrayOf(
            floatArrayOf(2000f, 1900f, 0.04f, 0.1f, 1f, 0.13f),
            floatArrayOf(2900f, 2800f, 0.06f, 0.1f, 1f, 0.13f, 0.06f))
        "zap", "robot_attack" -> arrayOf(
            floatArrayOf(160f, 900f, 0.2f, 0.3f, 1f, 0.2f),
            floatArrayOf(0f, 0f, 0.2f, 1f, 2f, 0.4f, 0.05f, 0.25f, 3f))
        "shoot", "shot", "gun" -> arrayOf(
            floatArrayOf(0f, 0f, 0.07f, 1f, 2f, 0.9f, 0f, 1f, 6f),
            floatArrayOf(0f, 0f, 0.45f, 1f, 2f, 0.85f, 0f, 0.07f, 3f),
            floatArrayOf(95f, 38f, 0.3f, 0f, 0f, 0.75f, 0f, 1f, 2.5f))
        "blaster", "laser" -> arrayOf(
            floatArrayOf(1800f, 300f, 0.18f, 0.08f, 1f, 0.22f, 0f, 1f, 2f),
            floatArrayOf(0f, 0f, 0.25f, 1f, 2f, 0.4f, 0f, 0.09f, 3f))
        "splash" -> arrayOf(floatArrayOf(900f, 300f, 0.20f, 0.8f, 0f, 0.25f))
        "explosion", "explode" -> arrayOf(
            floatArrayOf(0f, 0f, 1.1f, 1f, 2f, 0.9f, 0f, 0.06f, 2.5f),
            floatArrayOf(70f, 30f, 0.8f, 0f, 0f, 0.6f, 0f, 1f, 2f),
            floatArrayOf(0f, 0f, 0.25f, 1f, 2f, 0.35f, 0f, 0.5f, 4f))
        "level", "power" -> arrayOf(
            floatArrayOf(392f, 784f, 0.12f, 0f, 1f, 0.14f),
            floatArrayOf(784f, 1568f, 0.30f, 0f, 1f, 0.12f, 0.10f))
        "win"   -> arrayOf(
            floatArrayOf(523f, 523f, 0.12f, 0f, 1f, 0.14f),
            floatArrayOf(784f, 784f, 0.25f, 0f, 1f, 0.12f, 0.12f),
            floatArrayOf(1047f, 1047f, 0.50f, 0f, 1f, 0.12f, 0.30f))
        "lose", "over" -> arrayOf(
            floatArrayOf(392f, 196f, 0.50f, 0f, 1f, 0.16f),
            floatArrayOf(196f, 98f, 0.80f, 0f, 0f, 0.20f, 0.40f))
        "medkit", "heal" -> arrayOf(
            floatArrayOf(523f, 659f, 0.12f, 0f, 0f, 0.16f),
            floatArrayOf(659f, 784f, 0.12f, 0f, 0f, 0.16f, 0.10f),
            floatArrayOf(784f, 1047f, 0.30f, 0f, 0f, 0.16f, 0.20f))
        "pickup", "ammo" -> arrayOf(
            floatArrayOf(0f, 0f, 0.03f, 1f, 2f, 0.4f, 0f, 0.6f, 4f),
            floatArrayOf(0f, 0f, 0.04f, 1f, 2f, 0.35f, 0.09f, 0.4f, 4f),
            floatArrayOf(660f, 990f, 0.12f, 0f, 0f, 0.12f, 0.12f))
        "step"  -> arrayOf(floatArrayOf(110f, 60f, 0.07f, 0.7f, 0f, 0.22f, 0f, 0.08f, 3f))
        "grunt" -> arrayOf(floatArrayOf(190f, 120f, 0.18f, 0.25f, 1f, 0.22f, 0f, 0.2f, 2f))
        "stomp" -> arrayOf(floatArrayOf(420f, 110f, 0.14f, 0.25f, 1f, 0.20f))
        "break" -> arrayOf(floatArrayOf(220f, 60f, 0.22f, 0.9f, 0f, 0.35f))
        "rack"  -> arrayOf(
            floatArrayOf(0f, 0f, 0.035f, 1f, 2f, 0.55f, 0f, 0.8f, 5f),
            floatArrayOf(0f, 0f, 0.05f, 1f, 2f, 0.5f, 0.10f, 0.6f, 4f))
        "magin" -> arrayOf(floatArrayOf(0f, 0f, 0.05f, 1f, 2f, 0.6f, 0f, 0.45f, 4f))
        "magout" -> arrayOf(
            floatArrayOf(0f, 0f, 0.05f, 1f, 2f, 0.5f, 0f, 0.5f, 4f),
            floatArrayOf(300f, 200f, 0.06f, 0.4f, 0f, 0.25f, 0.05f))
        "reload" -> arrayOf(
            floatArrayOf(0f, 0f, 0.05f, 1f, 2f, 0.5f, 0f, 0.5f, 4f),
            floatArrayOf(300f, 200f, 0.06f, 0.4f, 0f, 0.25f, 0.05f),
            floatArrayOf(0f, 0f, 0.05f, 1f, 2f, 0.6f, 0.55f, 0.45f, 4f),
            floatArrayOf(0f, 0f, 0.035f, 1f, 2f, 0.55f, 0.95f, 0.8f, 5f),
            floatArrayOf(0f, 0f, 0.05f, 1f, 2f, 0.5f, 1.05f, 0.6f, 4f))
        "empty", "dry" -> arrayOf(
            floatArrayOf(0f, 0f, 0.02f, 1f, 2f, 0.45f, 0f, 0.7f, 5f),
            floatArrayOf(2400f, 1800f, 0.02f, 0f, 1f, 0.06f))
        "hitmark" -> arrayOf(floatArrayOf(2400f, 2100f, 0.035f, 0.1f, 1f, 0.12f))
        "tap", "move" -> arrayOf(floatArrayOf(700f, 500f, 0.04f, 0f, 1f, 0.12f))
        "headshot" -> arrayOf(
            floatArrayOf(3200f, 3000f, 0.09f, 0f, 0f, 0.16f),
            floatArrayOf(1600f, 1500f, 0.05f, 0.2f, 1f, 0.08f))
        "ricochet" -> arrayOf(
            floatArrayOf(3600f, 900f, 0.32f, 0.15f, 0f, 0.12f),
            floatArrayOf(0f, 0f, 0.05f, 1f, 2f, 0.25f, 0f, 0.4f, 3f))
        "whizz" -> arrayOf(floatArrayOf(5200f, 1800f, 0.12f, 0.6f, 0f, 0.16f, 0f, 0.7f, 2f))
        "crash", "robot_die" -> arrayOf(
            floatArrayOf(0f, 0f, 0.6f, 1f, 2f, 0.7f, 0f, 0.15f, 2f),
            floatArrayOf(400f, 80f, 0.5f, 0.2f, 1f, 0.15f, 0f, 1f, 1.5f),
            floatArrayOf(0f, 0f, 0.3f, 1f, 2f, 0.5f, 0.35f, 0.3f, 3f))
        "robot_hurt" -> arrayOf(
            floatArrayOf(620f, 590f, 0.35f, 0.1f, 0f, 0.3f, 0f, 1f, 3f),
            floatArrayOf(1530f, 1500f, 0.25f, 0f, 0f, 0.15f, 0f, 1f, 3f),
            floatArrayOf(0f, 0f, 0.06f, 1f, 2f, 0.4f, 0f, 0.6f, 4f))
        "alert" -> arrayOf(
            floatArrayOf(880f, 880f, 0.08f, 0f, 1f, 0.12f),
            floatArrayOf(1175f, 1175f, 0.12f, 0f, 1f, 0.12f, 0.10f))
        "robot_alert" -> arrayOf(
            floatArrayOf(880f, 880f, 0.08f, 0f, 1f, 0.12f),
            floatArrayOf(1175f, 1175f, 0.12f, 0f, 1f, 0.12f, 0.10f))
        "ring"  -> arrayOf(floatArrayOf(3900f, 3800f, 1.4f, 0f, 0f, 0.07f, 0f, 1f, 1f))
        "door" -> arrayOf(
            floatArrayOf(90f, 70f, 0.9f, 0.5f, 0f, 0.30f, 0f, 0.10f, 1f),
            floatArrayOf(0f, 0f, 0.1f, 1f, 2f, 0.4f, 0.85f, 0.2f, 3f))
        "servo" -> arrayOf(floatArrayOf(240f, 330f, 0.16f, 0.15f, 1f, 0.05f, 0f, 1f, 1f))
        "clang" -> arrayOf(
            floatArrayOf(620f, 590f, 0.35f, 0.1f, 0f, 0.30f, 0f, 1f, 3f),
            floatArrayOf(1530f, 1500f, 0.25f, 0f, 0f, 0.15f, 0f, 1f, 3f),
            floatArrayOf(0f, 0f, 0.06f, 1f, 2f, 0.4f, 0f, 0.6f, 4f))
        "heartbeat" -> arrayOf(
            floatArrayOf(62f, 48f, 0.11f, 0.1f, 0f, 0.5f, 0f, 0.15f, 3f),
            floatArrayOf(58f, 44f, 0.12f, 0.1f, 0f, 0.4f, 0.20f, 0.15f, 3f))
        else -> null
    }
}
