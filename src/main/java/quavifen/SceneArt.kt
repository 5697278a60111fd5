package quavifen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Cutout helpers: bitmap art cleanup on top of {@link SceneMath}. */
object SceneArt {
    /** Crop the picture to its largest patch that differs from the top-left pixel's colour, with a small margin. */
    fun largest(src: Bitmap): Bitmap {
        // per-channel colour distance from the background colour
        fun far(bg: Int, c: Int) =
            abs(((c shr 16) and 0xFF) - ((bg shr 16) and 0xFF)) + abs(((c shr 8) and 0xFF) - ((bg shr 8) and 0xFF)) +
                abs((c and 0xFF) - (bg and 0xFF)) > 60
        // The longest side is scaled to about 160. For example, 1000x600 gives f = 6, so 166x100.
        val f = max(1, max(src.width, src.height) / 160)
        val w = src.width / f; val h = src.height / f
        if (w < 4 || h < 4) return src
        val s = Bitmap.createScaledBitmap(src, w, h, true)
        val p = IntArray(w * h); s.getPixels(p, 0, w, 0, 0, w, h)
        val bg = p[0]
        val box = SceneMath.largestPatch(BooleanArray(w * h) { far(bg, p[it]) }, w, h) ?: return src
        // The margin is 2 sample cells before the patch and 3 after, scaled back by f and clamped
        // to the picture.
        val left = max(0, (box[0] - 2) * f); val top = max(0, (box[1] - 2) * f)
        val right = min(src.width, (box[2] + 3) * f); val bottom = min(src.height, (box[3] + 3) * f)
        val cw = right - left; val ch = bottom - top
        // Crops under 8 pixels, or covering more than 85% of the area, keep the original. Long
        // arithmetic avoids Int overflow.
        return if (cw >= 8 && ch >= 8 && cw.toLong() * ch <= src.width.toLong() * src.height * 85 / 100)
            Bitmap.createBitmap(src, left, top, cw, ch) else src
    }

    /** Clear the picture's background with SceneMath.clearGround. */
    fun cutOut(src: Bitmap): Bitmap {
        val w = src.width; val h = src.height
        if (w < 4 || h < 4) return src
        val p = IntArray(w * h); src.getPixels(p, 0, w, 0, 0, w, h)
        SceneMath.clearGround(p, w, h)
        return Bitmap.createBitmap(p, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Decode a base64 data URL, clear its background, split it into [frames] cells with SceneMath.cells and
     *  return one bitmap per cell, clearing a cell's own ground when it is boxed or checkered. Cells smaller
     *  than 2 pixels are dropped. Empty on malformed data or a picture smaller than 4 pixels. */
    fun cut(data: String, frames: Int): List<Bitmap> {
        // Everything up to the first comma (the data URL header) is dropped; with no comma, the
        // whole string is decoded.
        val comma = data.indexOf(','); val base = if (comma >= 0) data.substring(comma + 1) else data
        // Malformed base64 throws, and that becomes an empty list.
        val bytes = runCatching { Base64.decode(base, Base64.DEFAULT) }.getOrNull() ?: return emptyList()
        val gridImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return emptyList()
        val w = gridImage.width; val h = gridImage.height
        if (w < 4 || h < 4) return emptyList()
        // The pixels are copied out before the source bitmap is recycled.
        val pixels = IntArray(w * h); gridImage.getPixels(pixels, 0, w, 0, 0, w, h); gridImage.recycle()
        SceneMath.clearGround(pixels, w, h)
        return SceneMath.cells(pixels, w, h, frames).mapNotNull { r ->
            val cw = r[2] - r[0]; val ch = r[3] - r[1]
            if (cw < 2 || ch < 2) return@mapNotNull null
            val cell = IntArray(cw * ch)
            // Copies row by row, because the cell's stride is cw while the picture's is w.
            for (row in 0 until ch) System.arraycopy(pixels, (r[1] + row) * w + r[0], cell, row * cw, cw)
            if (SceneMath.boxedGround(cell, cw, ch) || SceneMath.checkerGround(cell, cw, ch) > 0) SceneMath.clearGround(cell, cw, ch)
            Bitmap.createBitmap(cell, cw, ch, Bitmap.Config.ARGB_8888) }
    }
}
