package quavifen

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import android.view.TextureView
import android.widget.FrameLayout
import android.content.Context
import java.io.File
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class World(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {

    private val hud = Scene(context)
    private val lock = Any()

    private val ambSky = floatArrayOf(0.6f, 0.66f, 0.82f)
    private val ambGround = floatArrayOf(0.3f, 0.275f, 0.22f)
    private val sunDir = floatArrayOf(-0.4f, -0.8f, -0.4f)
    private val sunCol = floatArrayOf(1.0f, 0.94f, 0.88f)
    private var sunShadows = false
    private val fogCol = floatArrayOf(0.7f, 0.8f, 0.95f)
    private var fog = 0.04f
    private var gravity = 18f
    private var skyTex = ""
    private var bloom = 0.8f
    private var exposure = 1.15f
    private var vignette = 0.35f
    private val grade = floatArrayOf(1f, 1f, 1f)
    private val skyTop = floatArrayOf(0.42f, 0.6f, 0.85f)
    private val skyHorizon = floatArrayOf(0.7f, 0.8f, 0.95f)
    private var torch = 0.55f
    private var maxScale = 1f

    private class Tex(val kind: String, val frames: List<Bitmap>) { var ids: IntArray? = null }
    private val textures = HashMap<String, Tex>()

    fun picture(name: String, data: String, frames: Double, kind: String) {
        // Clamped to 1..16. A value of 0.7 truncates to 0 and becomes 1.
        val frameCount = frames.toInt().coerceIn(1, 16)
        val list = runCatching {
            when {
                kind != "textures" && kind != "sky" -> hud.picture(name, data, frames).run { SceneArt.cut(data, frameCount) }
                else -> run {
                    // data may be a data URL; the Base64 payload follows the first comma
                    val comma = data.indexOf(',')
                    val bytes = Base64.decode(if (comma >= 0) data.substring(comma + 1) else data, 0)
                    val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        ?: return@run emptyList<Bitmap>()
                    if (kind == "sky") {
                        listOf(image)
                    } else {
                        // Each frame is the centred square of its column, inset 6% per side and
                        // scaled to 512x512. A 1024x256 sheet with 4 frames gives w=256, edge=256,
                        // pad=15, so each crop is 226x226 at x=i*256+15, y=15.
                        List(frameCount) { i ->
                            val w = image.width / frameCount
                            val h = image.height; val edge = minOf(w, h)
                            val pad = (edge * 0.06f).toInt()
                            val frame = Bitmap.createBitmap(
                                image, i * w + (w - edge) / 2 + pad, (h - edge) / 2 + pad,
                                edge - pad * 2, edge - pad * 2
                            )
                            Bitmap.createScaledBitmap(frame, 512, 512, true)
                        }
                    }
                }
            }
        }.getOrDefault(emptyList())
        Log.i("WheeelWorld", "picture '$name' $kind: ${list.size} of $frameCount pictures" +
            (list.firstOrNull()?.let { " ${it.width}x${it.height}" } ?: ""))
        val dump = runCatching {
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, "debug.wheeel.world") as String
        }.getOrElse { "" }.toIntOrNull() ?: 0
        // Bit 0x100 writes the raw sheet and every cut frame under the app's external files
        // directory.
        if ((dump and 0x100) != 0) runCatching {
            val dir = File(context.getExternalFilesDir(null), "art")
            dir.mkdirs()
            val comma = data.indexOf(',')
            File(dir, "$name-sheet.img").writeBytes(Base64.decode(if (comma >= 0) data.substring(comma + 1) else data, 0))
            list.forEachIndexed { i, frame ->
                File(dir, "$name-$i.png").outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }.onFailure { Log.w("WheeelWorld", "art dump failed: $it") }
        // Only a non-empty result replaces the entry, so a failed decode keeps any texture already
        // stored under this name.
        if (list.isNotEmpty()) synchronized(lock) { textures[name] = Tex(kind, list) }
    }

    fun picture(name: String, data: String, frames: Double) = picture(name, data, frames, "sprites")

    fun world(json: String) {
        val w = obj(json)
        // Settings change under the same lock as the texture map, so a reader holding it sees one
        // consistent set.
        synchronized(lock) {
            if (w.has("sky")) {
                val s = w.optString("sky")
                // A hex sky clears the sky texture. The horizon copies the top colour unless set
                // separately.
                if (s.startsWith("#")) { rgb(s, skyTop); skyTex = ""; if (!w.has("horizon")) skyTop.copyInto(skyHorizon) }
                else skyTex = s
            }
            if (w.has("horizon")) rgb(w.optString("horizon"), skyHorizon)
            // Ground ambient is always 45% of sky ambient.
            if (w.has("ambient")) { rgb(w.optString("ambient"), ambSky); for (i in 0..2) ambGround[i] = ambSky[i] * 0.45f }
            w.optJSONObject("sun")?.let { s ->
                s.optJSONArray("dir")?.let {
                    val axes = floatArrayOf(it.optDouble(0, -0.4).toFloat(), it.optDouble(1, -0.8).toFloat(), it.optDouble(2, -0.4).toFloat())
                    // A zero vector would divide by zero, so the length is floored at 0.001. A
                    // direction of [0,-2,0] becomes [0,-1,0].
                    val len = Math.sqrt((axes[0] * axes[0] + axes[1] * axes[1] + axes[2] * axes[2]).toDouble()).toFloat().coerceAtLeast(0.001f)
                    for (i in 0..2) sunDir[i] = axes[i] / len
                }
                val intensity = s.optDouble("power", 1.0).toFloat().coerceIn(0f, 6f); rgb(s.optString("color", "#fff4e0"), sunCol)
                // The colour is scaled by power, clamped to 0..6, so values can exceed 1.
                for (i in 0..2) sunCol[i] *= intensity
                sunShadows = s.optBoolean("shadows", sunShadows)
            }
            w.optJSONObject("fog")?.let { f ->
                if (f.has("color")) rgb(f.optString("color"), fogCol)
                // far distance -> density
                if (f.has("far")) fog = (3.2 / f.optDouble("far", 60.0).coerceIn(4.0, 400.0)).toFloat()
                if (f.has("density")) fog = f.optDouble("density", 0.04).toFloat().coerceIn(0f, 1f)
                // This applies only when no horizon was given and the sky is not a texture.
                if (!w.has("horizon") && skyTex.isEmpty()) fogCol.copyInto(skyHorizon)  // horizon blends into the fog
            }
            if (w.has("gravity")) gravity = w.optDouble("gravity", 18.0).toFloat().coerceIn(0f, 80f)
            if (w.has("bloom")) bloom = w.optDouble("bloom", 0.8).toFloat().coerceIn(0f, 2f)
            if (w.has("exposure")) exposure = w.optDouble("exposure", 1.15).toFloat().coerceIn(0.2f, 4f)
            if (w.has("vignette")) vignette = w.optDouble("vignette", 0.35).toFloat().coerceIn(0f, 1f)
            if (w.has("grade")) SceneMath.color(w.optString("grade"), 0xFFFFFFFF.toInt()).let {
                grade[0] = android.graphics.Color.red(it) / 255f
                grade[1] = android.graphics.Color.green(it) / 255f
                grade[2] = android.graphics.Color.blue(it) / 255f
            }
            if (w.has("torch")) torch = w.optDouble("torch", 0.5).toFloat().coerceIn(0f, 3f)
            if (w.has("scale")) maxScale = w.optDouble("scale", 1.0).toFloat().coerceIn(0.4f, 1f)
        }
    }
}
