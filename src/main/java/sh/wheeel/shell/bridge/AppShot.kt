/*
 * Captures a rectangle of an activity's window, in window coordinates, and returns it as a scaled
 * JPEG data URL through a callback. take clips the area, allocates the target bitmap and fills it
 * with a window PixelCopy or a software draw. overlay then copies each visible SurfaceView one at
 * a time, and each PixelCopy callback starts the next copy. encodeAsync compresses the bitmap on a
 * worker thread and posts the result back to the main looper. Early failures call done with null.
 */
package sh.wheeel.shell.bridge

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import java.io.ByteArrayOutputStream

/**
 * Captures an area of an activity's window as a JPEG data URL. A software draw of the decor view
 * leaves `SurfaceView`s blank, so each visible surface is copied with `PixelCopy` and drawn over
 * the result.
 */
object AppShot {
    private val main = Handler(Looper.getMainLooper())

    fun take(activity: Activity, area: Rect, maxSide: Int, done: (String?) -> Unit) {
        val root = activity.window?.decorView ?: return done(null)
        // intersect clips the caller's Rect in place; e.g. (-10,0,100,50) on a 1080-wide root
        // becomes (0,0,100,50).
        if (area.width() < 8 || area.height() < 8 ||
            !area.intersect(0, 0, root.width, root.height)) return done(null)
        val bmp = try { Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888) }
        catch (_: Throwable) { return done(null) }

        val surfaces = ArrayList<SurfaceView>()
        collect(root, surfaces)
        // Each branch below calls finish exactly once, so the surface overlay and the encoding
        // start only after the base image is filled.
        val finish = { overlay(bmp, area, surfaces, 0) { encodeAsync(bmp, maxSide, done) } }

        // API 26+: PixelCopy of the window; otherwise, or when the copy fails, a software draw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PixelCopy.request(activity.window, area, bmp, { r ->
                    if (r != PixelCopy.SUCCESS) drawInto(bmp, root, area)
                    finish()
                }, main)
            } catch (_: Throwable) { drawInto(bmp, root, area); finish() }
        } else { drawInto(bmp, root, area); finish() }
    }

    private fun drawInto(out: Bitmap, decor: View, area: Rect) {
        try {
            val c = Canvas(out)
            // Shifting by the area's origin puts the decor pixel at (left, top) at bitmap (0,0).
            c.translate(-area.left.toFloat(), -area.top.toFloat())
            decor.draw(c)
        } catch (_: Throwable) {}
    }

    private fun collect(v: View, into: MutableList<SurfaceView>) {
        if (v.visibility != View.VISIBLE) return
        // Invisible subtrees are skipped whole, and their surfaces are never copied.
        if (v is SurfaceView) { into.add(v); return }
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), into)
    }

    /** Composite each captured surface over [out]; chain through [surfaces] then call [done]. */
    private fun overlay(out: Bitmap, area: Rect, surfaces: List<SurfaceView>, i: Int, done: () -> Unit) {
        if (i >= surfaces.size) return done()
        val sv = surfaces[i]
        // Every path below calls next exactly once, so the chain always reaches done.
        val next = { overlay(out, area, surfaces, i + 1, done) }
        val loc = IntArray(2); sv.getLocationInWindow(loc)
        val r = Rect(loc[0], loc[1], loc[0] + sv.width, loc[1] + sv.height)
        if (sv.width < 2 || sv.height < 2 || !Rect.intersects(r, area)) return next()
        if (sv.holder?.surface?.isValid != true) return next()
        val patch = try { Bitmap.createBitmap(sv.width, sv.height, Bitmap.Config.ARGB_8888) }
        catch (_: Throwable) { return next() }
        try {
            PixelCopy.request(sv, patch, { rr ->
                if (rr == PixelCopy.SUCCESS) try {
                    // Converts window to bitmap coordinates: a surface at (200,300) with area
                    // origin (100,100) is drawn at (100,200).
                    Canvas(out).drawBitmap(patch, (r.left - area.left).toFloat(), (r.top - area.top).toFloat(), null)
                } catch (_: Throwable) {}
                patch.recycle(); next()
            }, main)
        } catch (_: Throwable) { next() }
    }

    private fun encodeAsync(src: Bitmap, maxSide: Int, done: (String?) -> Unit) {
        Thread {
            val s = try {
                val long = maxOf(src.width, src.height)
                // Scales only when maxSide is positive and below the longest side; e.g. 1000x500
                // with maxSide 400 gives f=0.4 and 400x200.
                val scaled = if (maxSide in 1..<long) {
                    val f = maxSide.toFloat() / long
                    Bitmap.createScaledBitmap(src, (src.width * f).toInt().coerceAtLeast(1),
                        (src.height * f).toInt().coerceAtLeast(1), true)
                } else src
                val baos = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, 72, baos)
                if (scaled !== src) scaled.recycle()
                src.recycle()
                "data:image/jpeg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            } catch (_: Throwable) { null }
            // Whether it succeeds or fails, done runs on the main thread.
            main.post { done(s) }
        }.start()
    }
}
