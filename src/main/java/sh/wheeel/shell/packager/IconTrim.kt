package sh.wheeel.shell.packager

import kotlin.math.abs
import kotlin.math.min

/**
 * The square that is actually the icon.
 *
 * When all four corners share one colour, plain rows and columns of that
 * colour are cut from each side as a frame; the largest square centred in
 * what is left is the icon.
 */
object IconTrim {

    /** A pixel is frame if it sits this close to the corner colour. */
    private const val NEAR = 28

    /** The box never cuts past this fraction of a side. */
    private const val MOST = 0.30

    /** A wall is frame if this share of it is the corner colour. */
    private const val PLAIN = 0.9

    /** `[x, y, side]` — the square the icon fills. */
    fun box(pixels: IntArray, w: Int, h: Int): IntArray {
        var top = 0
        var bottom = h
        var left = 0
        var right = w
        // The frame colour is taken from the top-left pixel. pixels must hold w * h entries with
        // w, h ≥ 1.
        val frame = pixels[0] // the top-left corner's colour
        // The other three corners: top-right, bottom-left, bottom-right.
        val corners = intArrayOf(pixels[w - 1], pixels[(h - 1) * w], pixels[h * w - 1])
        val uniform = corners.all { near(it, frame) }
        // If any corner differs from the top-left by more than NEAR, nothing is cut, and the box
        // is the centred square of the whole picture.
        if (uniform) {
            // Cap the cuts: trimming through the icon would cut into its art.
            val maxV = (w * MOST).toInt()
            val maxH = (h * MOST).toInt()
            while (top < maxH && rowIs(pixels, w, top, frame)) top++
            while (h - bottom < maxH && rowIs(pixels, w, bottom - 1, frame)) bottom--
            while (left < maxV && colIs(pixels, w, h, left, frame)) left++
            while (w - right < maxV && colIs(pixels, w, h, right - 1, frame)) right--
        }
        val width = right - left
        val height = bottom - top
        val side = min(width, height)
        // Centre the square in the trimmed box.
        return intArrayOf(left + (width - side) / 2, top + (height - side) / 2, side)
    }

    private fun rowIs(p: IntArray, w: Int, y: Int, c: Int): Boolean {
        var n = 0
        // At PLAIN = 0.9, a 100 px row needs at least 90 near pixels to count as frame.
        for (x in 0 until w) if (near(p[y * w + x], c)) n++
        return n >= w * PLAIN
    }

    private fun colIs(p: IntArray, w: Int, h: Int, x: Int, c: Int): Boolean {
        var n = 0
        for (y in 0 until h) if (near(p[y * w + x], c)) n++
        return n >= h * PLAIN
    }

    /**
     * Only RGB is compared and alpha is ignored. Each channel may differ by up to NEAR.
     */
    private fun near(a: Int, b: Int): Boolean =
        abs((a shr 16 and 0xFF) - (b shr 16 and 0xFF)) <= NEAR &&
            abs((a shr 8 and 0xFF) - (b shr 8 and 0xFF)) <= NEAR &&
            abs((a and 0xFF) - (b and 0xFF)) <= NEAR
}
