package quavifen

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES30
import android.opengl.Matrix
import android.view.TextureView
import android.widget.FrameLayout
import java.util.Arrays
import kotlin.jvm.internal.Ref
import kotlin.math.sin

class World(ctx: Context) : FrameLayout(ctx), TextureView.SurfaceTextureListener {

  private var camMode: String? = null
  private var draws = 0; private var tris = 0
  private var white = 0

  private val rigs = HashMap<String, Rig>()
  private val eye = FloatArray(3)                 // camera world position, for frustum cull
  private val fwd = FloatArray(3)                 // camera forward, for front/back cull
  private val model = FloatArray(16)
  private val tmp = FloatArray(16)
  private val tmp2 = FloatArray(16)
  private var sparkData = FloatArray(0)
  private val scratch = FloatArray(4)

  private class Chunk(val tex: String, val x: Float, val z: Float, val data: FloatArray) { var mesh: Gl3.Mesh? = null }

  /**
   * The mesh is built on first use and cached on the chunk.
   */
  private fun chunkMesh(c: Chunk): Gl3.Mesh = c.mesh ?: run {
    Gl3.Mesh(11, Gl3.LIT).apply { set(c.data) }.also { c.mesh = it }
  }

  // keys: per part index, flat frames of [time, x, y, z]
  private class Clip(val len: Float, val loop: Boolean, val keys: HashMap<Int, FloatArray>)
  private class Rig(val parts: List<Part>, val clips: HashMap<String, Clip>)

  private class Door(val i: Int, val j: Int, val tex: String, val alongX: Boolean, val color: FloatArray) {
    var hold = 0f; var open = 0f; var was = false
  }

  /**
   * Two triangles for an upright quad from near to far along the direction, h tall. Normal and
   * texture slots are zero.
   */
  private fun drawQuad(ent: Ent, dirX: Float, dirZ: Float, bucket: MapMesh.Bucket, y: Float, h: Float, near: Float, far: Float, c0: Float, c1: Float, c2: Float) {
    val x0 = ent.x + dirX * near; val z0 = ent.z + dirZ * near
    val x1 = ent.x + dirX * far; val z1 = ent.z + dirZ * far
    bucket.put(x0, y, z0, 0f, 0f, 0f, 0f, 0f, c0, c1, c2)
    bucket.put(x1, y, z1, 0f, 0f, 0f, 0f, 0f, c0, c1, c2)
    bucket.put(x1, y + h, z1, 0f, 0f, 0f, 0f, 0f, c0, c1, c2)
    bucket.put(x0, y, z0, 0f, 0f, 0f, 0f, 0f, c0, c1, c2)
    bucket.put(x1, y + h, z1, 0f, 0f, 0f, 0f, 0f, c0, c1, c2)
    bucket.put(x0, y + h, z0, 0f, 0f, 0f, 0f, 0f, c0, c1, c2)
  }

  // distance cull around the eye; outside the top view, also drop what lies behind the camera
  private fun near(x: Float, z: Float, far: Float, size: Float): Boolean {
    val dx = x - eye[0]
    val dz = z - eye[2]
    val r = far + size
    if (dx * dx + dz * dz > r * r) return false
    if (camMode != "top") {
      // Drops what lies more than size + 1.5 behind the camera's forward direction, unless the
      // camera looks steeply up or down (|fwd.y| > 0.6).
      if (!(dx * fwd[0] + dz * fwd[2] > -size - 1.5f) && !(Math.abs(fwd[1]) > 0.6f)) return false
    }
    return true
  }

  // binds the texture for key; without one, white plus the tint (multiplied by a "#..." color key)
  private fun paint(p: Gl3.Program, key: String, tint: FloatArray) {
    val id = texId(key)
    if (id != 0) {
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id)
      p.v4("uTint", tint[0], tint[1], tint[2], tint[3])
      return
    }
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, white)
    if (key.startsWith("#")) {
      rgb(key, scratch)
      p.v4("uTint", scratch[0] * tint[0], tint[1] * scratch[1], scratch[2] * tint[2], tint[3])
      return
    }
    p.v4("uTint", tint[0], tint[1], tint[2], tint[3])
  }

  private fun solid(e: Ent, p: Gl3.Program, depthOnly: Boolean) {
    Matrix.setIdentityM(model, 0)
    // The seed offsets each entity's bob phase so they do not move in step.
    val y = e.y + if (e.bob == 0f) 0f else sin(e.clock * 2.4f + e.seed) * e.bob
    Matrix.translateM(model, 0, e.x, y, e.z)
    if (e.yaw != 0f) Matrix.rotateM(model, 0, -e.yaw, 0f, 1f, 0f)
    if (e.pitch != 0f) Matrix.rotateM(model, 0, e.pitch, 1f, 0f, 0f)
    if (e.roll != 0f) Matrix.rotateM(model, 0, e.roll, 0f, 0f, 1f)
    if (e.kind == "rig") {
      rig(e, p, depthOnly)
      return
    }
    Matrix.scaleM(model, 0, e.w, e.h, e.d)
    val mesh = meshOf(if (e.kind == "model") "m:" + e.model else e.kind) ?: return
    p.m4("uModel", model)
    // Depth-only passes set no material uniforms and are not counted in draws or tris.
    if (!depthOnly) {
      p.f("uGlow", e.glow)
      p.f("uCut", 0f)
      p.f("uSpec", e.spec)
      // The image key carries the current frame; an empty key gets white plus tint.
      paint(p, if (e.image.isNotEmpty()) e.image + ":" + frameOf(e) else "", e.color)
      draws++
      tris += mesh.count / 3
    }
    mesh.draw()
  }

  private fun rig(e: Ent, p: Gl3.Program, depthOnly: Boolean) {
    val rig = rigs[e.rig] ?: return
    val n = rig.parts.size
    val state = if (e.state.isNotEmpty() && rig.clips.containsKey(e.state)) e.state
      else if (rig.clips.containsKey(e.auto)) e.auto
      else "idle"
    val clip = rig.clips[state]
    var pose = e.pose
    // The pose holds pitch, yaw and roll per part, and is rebuilt when the part count changes.
    if (pose == null || pose.size != n * 3) {
      pose = FloatArray(n * 3)
      e.pose = pose
    }
    if (!depthOnly) {
      // switching clips: remember the current pose and blend from it
      if (state != e.clip) {
        e.poseFrom = pose.copyOf()
        e.blend = 0f
        e.clip = state
        // An explicit state is timed by stateT, so only auto or idle clips restart the shared
        // clock.
        if (e.state != state) e.clock = 0f
      }
      val t = if (e.state == state) e.stateT else e.clock
      if (clip != null) {
        val at = if (clip.loop) t % clip.len else t.coerceAtMost(clip.len)
        // A finished non-looping clip clears the requested state, so the next frame falls back to
        // auto or "idle". "die" and "dead" stay on their last frame.
        if (!clip.loop && t > clip.len && state != "die" && state != "dead" && e.state == state) e.state = ""
        for (i in 0 until n) {
          val k = clip.keys[i]
          if (k != null && k.size >= 4) {
            // last frame at or before `at`, then interpolate towards the next one
            var a = 0
            var b: Int
            while (true) {
              b = a + 1
              // Assumes each part's frames are sorted by time; the scan stops at the first frame
              // later than `at`, so an out-of-order frame cuts the search short.
              if (b >= k.size / 4 || !(k[b * 4] <= at)) break
              a = b
            }
            // Past the last frame, a and hi are the same frame, so t1 == t0, u is 0 and the last
            // value holds.
            val hi = minOf(b, k.size / 4 - 1)
            val ia = a * 4
            val t0 = k[ia]
            val ib = hi * 4
            val t1 = k[ib]
            // The t1 > t0 check avoids dividing by zero when two frames share a time.
            val u = if (t1 > t0) ((at - t0) / (t1 - t0)).coerceIn(0f, 1f) else 0f
            for (c in 0..2) {
              val v = k[ia + 1 + c]
              pose[i * 3 + c] = v + (k[ib + 1 + c] - v) * u
            }
          } else {
            pose[i * 3] = 0f
            pose[i * 3 + 1] = 0f
            pose[i * 3 + 2] = 0f
          }
        }
      } else {
        Arrays.fill(pose, 0f)
      }
      val from = e.poseFrom
      if (from != null && e.blend < 1f && from.size == pose.size) {
        // A step of 1/9 finishes the blend after nine passes that are not depth-only. Depth-only
        // passes never advance it.
        e.blend = (e.blend + 0.11111111f).coerceAtMost(1f)
        for (i in pose.indices) {
          val f = from[i]
          pose[i] = f + (pose[i] - f) * e.blend
        }
      }
    }
    val mats = FloatArray(n * 16)
    // Rigs scale uniformly by w; h and d are ignored.
    Matrix.scaleM(model, 0, e.w, e.w, e.w)
    for (i in 0 until n) {
      val part = rig.parts[i]
      // Only an earlier part can be a parent, because its matrix is already in mats. Any other
      // parent index makes the part relative to the entity's model matrix.
      if (part.parent >= 0 && part.parent < i) {
        System.arraycopy(mats, part.parent * 16, tmp, 0, 16)
      } else {
        System.arraycopy(model, 0, tmp, 0, 16)
      }
      Matrix.translateM(tmp, 0, part.at[0], part.at[1], part.at[2])
      val yaw = pose[i * 3 + 1]
      if (yaw != 0f) Matrix.rotateM(tmp, 0, yaw, 0f, 1f, 0f)
      val pitch = pose[i * 3]
      if (pitch != 0f) Matrix.rotateM(tmp, 0, pitch, 1f, 0f, 0f)
      val roll = pose[i * 3 + 2]
      if (roll != 0f) Matrix.rotateM(tmp, 0, roll, 0f, 0f, 1f)
      System.arraycopy(tmp, 0, mats, i * 16, 16)
      System.arraycopy(tmp, 0, tmp2, 0, 16)
      // Lowers the part by half its height before scaling.
      Matrix.translateM(tmp2, 0, part.offset[0], part.offset[1] - part.size[1] / 2f, part.offset[2])
      Matrix.scaleM(tmp2, 0, part.size[0], part.size[1], part.size[2])
      val mesh = meshOf(if (part.shape != "sphere" && part.shape != "cylinder") "box" else part.shape) ?: continue
      p.m4("uModel", tmp2)
      if (!depthOnly) {
        p.f("uGlow", e.glow)
        p.f("uCut", 0f)
        p.f("uSpec", maxOf(e.spec, 0.25f))
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, white)
        p.v4("uTint", part.color[0] * e.color[0], part.color[1] * e.color[1], e.color[2] * part.color[2], 1f)
        draws++
        tris += mesh.count / 3
      }
      mesh.draw()
    }
  }

  /**
   * Squares the 0..1 value, e.g. 128 gives 0.502² ≈ 0.252.
   */
  private fun lin(v: Int): Float { val s = v / 255f; return s * s }

  private companion object {
    val WHITE4 = floatArrayOf(1f, 1f, 1f, 1f)
    val ZERO2 = FloatArray(2)

    fun drawDot(n0: Ref.IntRef, p: World, x: Float, y: Float, z: Float, rx: Float, ry: Float, rz: Float, ux: Float, uy: Float, uz: Float, size: Float, r: Float, g: Float, b: Float) {
      // Each dot is 6 vertices of 9 floats (54). A dot that does not fit is dropped without
      // notice.
      if (n0.element + 54 > p.sparkData.size) return
      // Corner pairs for two triangles. Each corner in -1..1 also maps to a texture coordinate in
      // 0..1.
      val cx = floatArrayOf(-1f,-1f, 1f,-1f, 1f, 1f, -1f,-1f, 1f,1f, -1f,1f)
      for (i in 0..5) {
        val a = cx[i * 2]; val bb = cx[i * 2 + 1]
        p.sparkData[n0.element++] = x + rx * a + ux * bb
        p.sparkData[n0.element++] = y + ry * a + uy * bb
        p.sparkData[n0.element++] = z + rz * a + uz * bb
        p.sparkData[n0.element++] = 0.5f + a * 0.5f
        p.sparkData[n0.element++] = 0.5f + bb * 0.5f
        p.sparkData[n0.element++] = size; p.sparkData[n0.element++] = r; p.sparkData[n0.element++] = g; p.sparkData[n0.element++] = b
      }
    }
  }

  override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

  internal class Chase {
    var target = ""; var speed = 2f; var range = 1.5f; var sight = 18f; var every = 1f; var think = 0f
    var mode = "seek"; var keep = 0f; var side = 1f
    var run     = 0f
    var gun: Gun? = null
    var seeing = false; var shotIn = 0f; var alerted = false
    var stress = 0f
    var lastX = Float.NaN; var lastZ = 0f; var staggerT = 0f
    var near = false; var wayX = Float.NaN; var wayZ = 0f
    var aimT = 0f; var wayIn = 0f; var modeT = 0f
    var coverX = Float.NaN; var coverZ = 0f; var peekX = Float.NaN; var peekZ = 0f
    var flankX = Float.NaN; var flankZ = 0f; var retreat = 0f; var wait = 0f
    var burstLeft = 0
  }

}
