package sh.wheeel.shell.packager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.Base64
import android.util.TypedValue
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.min
import sh.wheeel.shell.R

/**
 * Replaces the launcher icon files of the clone with a picture of the user's
 * choosing, as a rounded square for `ic_launcher` and a circle for
 * `ic_launcher_round`.
 *
 * The picture is decoded and trimmed once; every density and shape is drawn
 * from that one bitmap.
 */
object IconArt {
    /** Corner radius of the square icon, as a fraction of its side. */
    private const val CORNER = 0.22f

    /** The launcher-icon densities, in DPI — `48 * density / 160` is the side in pixels. */
    private val DENSITIES = intArrayOf(160, 240, 320, 480, 640)
    /**
     * The side in dp at 160 DPI, and also the smallest picture side that decode accepts.
     */
    private const val ICON_DP = 48

    /**
     * One new entry for every launcher icon PNG that this app's own resources
     * resolve to at each density, each holding the shaped picture.
     */
    @Throws(IOException::class)
    fun entries(context: Context, data: String): List<ApkZip.NewEntry> {
        val src = decode(data)
        val out = LinkedHashMap<String, ApkZip.NewEntry>()
        val res = context.resources

        for (dpi in DENSITIES) {
            // For example, 480 DPI gives 48 * 480 / 160 = 144 px, and 640 DPI gives 192 px.
            val size = ICON_DP * dpi / 160
            for ((id, round) in listOf(R.mipmap.ic_launcher to false, R.mipmap.ic_launcher_round to true)) {
                val tv = TypedValue()
                try {
                    // With resolveRefs set to true, tv.string holds the packaged file path that
                    // this density resolves to. A missing resource throws, and that density is
                    // skipped.
                    res.getValueForDensity(id, dpi, tv, true)
                } catch (_: Exception) {
                    continue // not resolvable at this density
                }
                val path = tv.string?.toString() ?: continue
                // Only PNG files under res/ are replaced; anything else, such as
                // an adaptive icon's XML, is left as it is.
                if (!path.startsWith("res/")) continue
                if (!path.endsWith(".png")) continue
                // Several densities can fall back to one file. That file keeps the size of the
                // first density, in DENSITIES order, that resolved to it.
                if (!out.containsKey(path)) out[path] = ApkZip.NewEntry(path, png(shaped(src, size, round)), false)
            }
        }

        // Fails rather than returning an empty list, so a build never silently keeps the old icon.
        if (out.isEmpty()) throw IOException("this app has no launcher icon files to replace")
        return out.values.toList()
    }

    /**
     * A base64 picture, plain or as a `data:` URL, decoded and cut down to the
     * square that the icon fills.
     */
    private fun decode(data: String): Bitmap {
        val comma = data.indexOf(',')
        // Only a `data:` URL with a comma after the scheme is stripped, so
        // "data:image/png;base64,QUJD" becomes "QUJD". Any other text is decoded whole.
        val raw = if (data.startsWith("data:") && comma > 0) data.substring(comma + 1) else data
        val bytes = try {
            Base64.decode(raw, Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            throw IOException("the icon is not a picture")
        }
        val full = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IOException("the icon is not a picture")
        // Checks the shorter side, because the crop below is square.
        if (min(full.width, full.height) < ICON_DP) {
            throw IOException("the icon is too small (${full.width} x ${full.height})")
        }

        val pixels = IntArray(full.width * full.height)
        full.getPixels(pixels, 0, full.width, 0, 0, full.width, full.height)

        val b = IconTrim.box(pixels, full.width, full.height)
        // box returns [x, y, side], so the crop is a square inside the full picture.
        return Bitmap.createBitmap(full, b[0], b[1], b[2], b[2])
    }

    /** [source] drawn at [size] pixels a side, as a circle or a rounded square. */
    private fun shaped(source: Bitmap, size: Int, circle: Boolean): Bitmap {
        // Shrink in halvings, then settle at the exact size, so that a large
        // picture is not scaled down in one aliasing step.
        var tuned = source
        // Width alone is checked because the crop is square. For example, 1000 px to 192 px goes
        // 1000 → 500 → 250, stops because 250 < 384, then scales to 192.
        while (tuned.width >= size * 2) {
            tuned = Bitmap.createScaledBitmap(tuned, tuned.width / 2, tuned.height / 2, true)
        }
        if (tuned.width != size) tuned = Bitmap.createScaledBitmap(tuned, size, size, true)

        val dest = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            .apply { shader = BitmapShader(tuned, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        val canvas = Canvas(dest)
        val bounds = RectF(0f, 0f, size.toFloat(), size.toFloat())
        if (circle) canvas.drawOval(bounds, paint)
        else canvas.drawRoundRect(bounds, size * CORNER, size * CORNER, paint)
        return dest
    }

    private fun png(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }
}
