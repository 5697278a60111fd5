/*
 * Runs Synth and SceneArt through the bridge session. Sound is checked from Synth's tee capture,
 * pitch by counting sign changes; pictures are made as PNG files in the session folder and read
 * back through held handles.
 */
package quavifen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import sh.wheeel.shell.bridge.BridgeSessions

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SynthArtTest : Bench() {
    /** Hz of a square wave over [from, to), from its sign changes. */
    private fun hz(a: ShortArray, from: Int, to: Int) =
        (from + 1 until to).count { (a[it] > 0) != (a[it - 1] > 0) } / 2.0 * Synth.RATE / (to - from)

    @Test
    fun synthPlaysAPresetAMelodyAndStops() {
        open("quavifen.*", "java.io.*")
        val tee = tee()
        val synth = new("quavifen.Synth")
        call(synth, "play", "jump", 1, 0)   // 280 Hz rising to 760 Hz over 0.16 s
        val fx = capture(tee)
        val sounding = fx.indices.filter { fx[it] != 0.toShort() }
        // The sounding stretch lasts 0.16 s to within 2 samples; its first and last 441 samples
        // sit near 310 and 730 Hz, inside the rise.
        assertEquals(0.16 * Synth.RATE, (sounding.last() - sounding.first() + 1).toDouble(), 2.0)
        assertEquals(310.0, hz(fx, sounding.first(), sounding.first() + 441), 30.0)
        assertEquals(730.0, hz(fx, sounding.last() - 441, sounding.last()), 40.0)

        tee.delete()
        call(synth, "music", 120, "C4:1 r:0.5 E4:1", "", 1)   // beats of 11025 samples
        Thread.sleep(100)
        call(synth, "stop")
        val tune = capture(tee)
        val size = tee.length()
        // C4 fills samples 0..11025 and the half-beat rest runs to about 16537, so the checks keep
        // clear of both edges.
        assertEquals(261.63, hz(tune, 1000, 10000), 3.0)
        assertTrue((11100 until 16500).all { tune[it] == 0.toShort() })
        assertEquals(329.63, hz(tune, 17500, 26500), 3.0)
        // Once stopped, the tee file grows no more.
        Thread.sleep(100)
        assertEquals(size, tee.length())
    }

    /**
     * Draws on a white bitmap and saves it as a PNG named by its size in the session folder.
     */
    private fun png(w: Int, h: Int, draw: Canvas.(Paint) -> Unit): File {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        Canvas(b).draw(Paint())
        return File(dir, "${w}x$h.png").apply { outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
    private fun Canvas.square(p: Paint, c: Int, x: Int, y: Int, side: Int) {
        p.color = c; drawRect(x.toFloat(), y.toFloat(), (x + side).toFloat(), (y + side).toFloat(), p)
    }
    @Suppress("UNCHECKED_CAST")
    private fun <T> held(handle: Int) = BridgeSessions.all["s"]!!.peek(handle) as T

    @Test
    fun sceneArtCutsCutsOutAndFindsTheLargest() {
        open("quavifen.*", "android.graphics.*")
        val art = static("quavifen.SceneArt", "INSTANCE")
        val sheet = png(90, 30) { p -> square(p, Color.RED, 5, 10, 10); square(p, Color.GREEN, 40, 10, 10); square(p, Color.BLUE, 75, 10, 10) }
        // The 90-wide sheet is cut into three frames; each comes back 10 wide, its square alone,
        // and pixel (5, 5) is its colour.
        val frames = held<List<Bitmap>>(h(call(art, "cut", "data:image/png;base64," + Base64.encodeToString(sheet.readBytes(), Base64.NO_WRAP), 3)))
        assertEquals(listOf(Color.RED, Color.GREEN, Color.BLUE), frames.map { it.getPixel(5, 5) })
        assertEquals(listOf(10, 10, 10), frames.map { it.width })

        // Decodes a file with BitmapFactory through the bridge and gives the handle.
        fun decoded(f: File) = h(bridge("callStatic", "s", "android.graphics.BitmapFactory", "decodeFile", "[\"${f.path}\"]", false))
        val photo = png(40, 40) { p -> square(p, Color.RED, 10, 10, 20) }
        // The white round the red square becomes transparent.
        val out = h(call(art, "cutOut", ref(decoded(photo))))
        assertEquals(Color.TRANSPARENT, call(out, "getPixel", 2, 2))
        assertEquals(Color.RED, call(out, "getPixel", 20, 20))

        val two = png(100, 100) { p -> square(p, Color.BLUE, 50, 40, 40); square(p, Color.RED, 5, 5, 6) }
        // largest picks the 40-pixel blue square over the 6-pixel red one.
        val big = h(call(art, "largest", ref(decoded(two))))
        assertEquals(listOf(44, 44), listOf(call(big, "getWidth"), call(big, "getHeight")))   // a margin of 2 round it
        assertEquals(Color.BLUE, call(big, "getPixel", 22, 22))
    }
}
