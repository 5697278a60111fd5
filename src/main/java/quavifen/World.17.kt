package quavifen

import android.content.Context
import android.graphics.Bitmap
import android.view.TextureView
import android.widget.FrameLayout

/**
 * As a SurfaceTextureListener, this layout receives the availability, size change, update and
 * destruction callbacks of a TextureView's surface.
 */
class World(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {

    private class Part(
        val name: String, val parent: Int,
        val at: FloatArray, val size: FloatArray, val offset: FloatArray,
        val shape: String, val color: FloatArray
    )

    // a clip: its length, whether it loops, and poses keyed by frame
    private class Clip(val len: Float, val loop: Boolean, val keys: HashMap<Int, FloatArray>)
    private class Rig(val parts: List<Part>, val clips: HashMap<String, Clip>)

    private class Tex(val kind: String, val frames: List<Bitmap>) {
        /**
         * Starts null and stays null until assigned, so readers must handle the unset case.
         */
        var ids: IntArray? = null
    }

    internal class Ent(val id: String) {
        var kind = "sprite"
        var x = 0f; var y = 0f; var z = 0f
        var w = 1f; var h = 1f; var d = 1f
        /**
         * The array reference is fixed; only its four components, all starting at 1, can be
         * changed in place.
         */
        val color = floatArrayOf(1f, 1f, 1f, 1f)
        var image = ""
        var anim: HashMap<String, IntArray>? = null
        var fps = 6f; var state = ""; var auto = "idle"
        var flip = false; var stateT = 0f
        var solid = false; var sensor = false; var ground = false
        var gravity = 1f; var vx = 0f; var vy = 0f; var vz = 0f
        var radius = 0.4f; var tall = 1.6f
        var model = ""; var rig = ""; var yaw = 0f; var pitch = 0f; var roll = 0f
        var body = 0; var armor = 0f; var clock = 0f; var hide = false; var shadow = true
        var pose: FloatArray? = null; var poseFrom: FloatArray? = null
        var blend = 1f; var clip = ""
        var spin = 0f; var bob = 0f; var gx = 0f; var gy = 0f; var gz = 0f; var bounce = 0f
        var hp = 0f; var hpMax = 0f; var flash = 0f
        var chase: Chase? = null
        var voice: Map<String, String>? = null
        var frame = 0; var tag = ""; var report = false
        var ttl = -1f; var fade = false; var gLeft = 0f
        var stepIn = 0f; var light: FloatArray? = null; var seed = 0f
        var glow = 0f; var spec = 0f
    }

    private class Spark {
        var x = 0f; var y = 0f; var z = 0f
        var vx = 0f; var vy = 0f; var vz = 0f
        var life = 0f; var all = 1f; var size = 0.1f
        var r = 1f; var g = 1f; var b = 1f
        var gravity = 0f; var solid = false
    }

    // a gun's cadence, magazine and reload state
    private class Gun { var reloading = 0f; var range = 16f; var every = 0.16f; var burst = 3; var rest = 1.3f; var mag = 12; var ammo = 12; var reload = 2.2f; var damage = 6f; var spread = 3.5f }
    // a point light: position and color
    private class Lamp(val x: Float, val y: Float, val z: Float, val c: FloatArray)

    /**
     * Position is fixed at construction; only the remaining count in left changes.
     */
    private class Pain(val x: Float, val z: Float) {
        var left = 1.2f
    }

    /**
     * As with Pain, only left is mutable; position, size and color are set once.
     */
    private class Splat(val x: Float, val y: Float, val size: Float, val color: String) {
        var left = 1.6f
    }

    private var clock = 0f
    private val model: FloatArray = FloatArray(0)
    private var gravity = 0f
}
