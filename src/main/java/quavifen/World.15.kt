package quavifen

import android.content.Context
import android.opengl.GLES30
import android.opengl.Matrix
import android.view.TextureView
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class World(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {

  private var anyOpen = false
  private var batch: Gl3.Mesh? = null
  private var blur: Gl3.Program? = null
  private var bright: Gl3.Program? = null
  private var clock = 0f
  private var dbg = 0
  private var depth: Gl3.Program? = null
  private var draws = 0
  private var eyeYaw = 0f
  private var flashLeft = 0f
  private var halfFloat = false
  private var hasMap = false
  private var last: Gl3.Program? = null
  private var lit: Gl3.Program? = null
  private var q1: Gl3.Target? = null
  private var q2: Gl3.Target? = null
  private var sceneT: Gl3.Target? = null
  private var shadowMap: Gl3.ShadowMap? = null
  private var sky: Gl3.Program? = null
  private var spark: Gl3.Program? = null
  private var sparkMesh: Gl3.Mesh? = null
  @Volatile private var statDraws = 0
  @Volatile private var statLights = 0
  @Volatile private var statTris = 0
  private var sunShadows = false
  private var tris = 0
  private var white = 0
  private val ents = LinkedHashMap<String, Ent>()
  private val lamps = ArrayList<Lamp>()
  private val doors = ArrayList<Door>()
  private val sparks = ArrayList<Spark>()
  private var chunks = ArrayList<Chunk>()
  private val meshData = HashMap<String, FloatArray>()
  private val meshes = HashMap<String, Gl3.Mesh>()
  private lateinit var grid: Physics3.Grid
  private var boxes: List<Physics3.Box> = emptyList()
  private val ambSky = FloatArray(3)
  private val ambGround = FloatArray(3)
  private val sunDir = FloatArray(3)
  private val sunCol = FloatArray(3)
  private val fogCol = FloatArray(3)
  private var fog = 0f
  private val skyTop = FloatArray(3)
  private val skyHorizon = FloatArray(3)
  private var skyTex = ""
  private var torch = 0f
  private var bloom = 0f
  private var exposure = 0f
  private var vignette = 0f
  private val grade = FloatArray(3)
  private val flashCol = FloatArray(3)
  private var flashFor = 0f
  private var camMode = ""
  private var camId = ""
  private var fovNow = 0f
  private val eye = FloatArray(3)
  private val fwd = FloatArray(3)
  private var viewW = 0
  private var viewH = 0
  private val viewProj = FloatArray(16)
  private val model = FloatArray(16)
  private val sunView = FloatArray(16)
  private val sunProj = FloatArray(16)
  private val sunVP = FloatArray(16)
  private val lookM = FloatArray(16)
  private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
  // up to 8 point lights: x, y, z, range per light / r, g, b per light
  private val lightPos = FloatArray(32)
  private val lightCol = FloatArray(24)
  // sprite batches keyed by texture * 16 + glow level; -4 holds the health bars
  private val buckets = HashMap<Long, MapMesh.Bucket>()
  private val bars = ArrayList<Ent>()
  private var sparkData = FloatArray(0)

  private class Chunk(val tex: String, val x: Float, val z: Float, val data: FloatArray) {
    var mesh: Gl3.Mesh? = null
  }

  /** A fixed point light; [c] is r, g, b, range, flicker. */
  private class Lamp(val x: Float, val y: Float, val z: Float, val c: FloatArray)

  /**
   * The mesh is built the first time it is asked for and then cached. It is null when no data
   * exists under that name.
   */
  private fun meshOf(name: String): Gl3.Mesh? {
    meshes[name]?.let { return it }
    val data = meshData[name] ?: return null
    val mesh = Gl3.Mesh(11, Gl3.LIT)
    mesh.set(data)
    meshes[name] = mesh
    return mesh
  }

  /**
   * A state animation plays once. "die" and "dead" hold their last frame, and "idle" and "walk"
   * loop. Any other finished state is cleared and falls back to the auto or idle loop. At 10 fps
   * and stateT 0.35 the index is 3.
   */
  private fun frameOf(e: Ent): Int {
    val anim = e.anim ?: return e.frame
    val playing = anim[e.state]
    if (playing != null && playing.isNotEmpty()) {
      val i = (e.stateT * e.fps).toInt()
      if (i < playing.size) return playing[i]
      if (e.state == "die" || e.state == "dead") return playing[playing.size - 1]
      if (e.state == "idle" || e.state == "walk") return playing[i % playing.size]
      e.state = ""
    }
    val loop = anim[e.auto] ?: anim["idle"] ?: return e.frame
    if (loop.isEmpty()) return e.frame
    return loop[(e.clock * e.fps).toInt() % loop.size]
  }

  private fun draw() {
    val lit = this.lit ?: return
    val sceneT = this.sceneT ?: return
    draws = 0
    tris = 0
    // Fog sets the draw distance: fog 0.05 gives 100 units, and fog 0.01 gives 500, which is
    // clamped to 400. Fog at or below 0.0005 also gives 400.
    val far = if (fog > 0.0005f) (5f / fog).coerceIn(20f, 400f) else 400f

    // each light: x, y, z, r, g, b, range, flicker, seed
    val lights = ArrayList<FloatArray>()
    for (lamp in lamps) {
      // This seed is the same x * 0.37 + z used for the lamp halo flicker below, so the light and
      // its glow pulse together.
      lights.add(floatArrayOf(lamp.x, lamp.y, lamp.z, lamp.c[0], lamp.c[1],
        lamp.c[2], lamp.c[3], lamp.c[4], lamp.x * 0.37f + lamp.z))
    }
    for (ent in ents.values) {
      val light = ent.light
      if (light == null || ent.hide) continue
      var k = 1f
      // A fading entity dims its light over its last 0.25 s; at ttl 0.1, k is 0.4.
      if (ent.fade && ent.ttl in 0f..0.25f) k = ent.ttl / 0.25f
      lights.add(floatArrayOf(ent.x, ent.y + ent.h * 0.6f, ent.z, light[0] * k,
        light[1] * k, light[2] * k, light[3], light[4], ent.seed))
    }
    if (torch > 0f && (camMode == "first" || camMode == "third")) {
      // Flicker is 0, so the torch never pulses and its seed is never read.
      lights.add(floatArrayOf(eye[0] + fwd[0] * 0.3f, eye[1] - 0.2f, eye[2] + fwd[2] * 0.3f,
        torch, 0.95f * torch, torch * 0.85f, 12f, 0f, -1e6f))
    }
    // nearest first, a light's range counting as closeness
    if (lights.size > 1) {
      // The key is squared distance minus squared range. A range-10 light at distance 12 scores
      // 44, so it sorts ahead of a range-2 light at distance 7, which scores 45.
      lights.sortBy { l ->
        val dx = l[0] - eye[0]
        val dz = l[2] - eye[2]
        val dy = l[1] - eye[1]
        dx * dx + dy * dy + dz * dz - l[6] * l[6]
      }
    }
    // Debug bit 2 turns off point lights. At most 8 are sent, which matches the uLPos and uLCol
    // arrays.
    val lightCount = if ((dbg and 2) != 0) 0 else minOf(8, lights.size)
    for (n in 0 until lightCount) {
      val l = lights[n]
      var k = 1f
      if (l[7] > 0f) {
        // The sine product times 0.5, plus 0.5, stays in 0..1, so k stays in 1 - flicker..1. The
        // seed puts each light out of phase with the others.
        k = 1f - l[7] * (sin(clock * 13f + l[8] * 7f) * 0.5f * sin(clock * 5.3f + l[8]) + 0.5f)
      }
      lightPos[n * 4] = l[0]
      lightPos[n * 4 + 1] = l[1]
      lightPos[n * 4 + 2] = l[2]
      lightPos[n * 4 + 3] = l[6]
      lightCol[n * 3] = l[3] * k
      lightCol[n * 3 + 1] = l[4] * k
      lightCol[n * 3 + 2] = l[5] * k
    }
    statLights = lightCount

    // the first-person body is not drawn
    val hidden = if (camMode == "first") camId else ""
    // Entities are culled using their largest dimension as the radius.
    val solids = ents.values.filter { ent ->
      !ent.hide && ent.id != hidden && ent.kind != "sprite" && ent.kind != "none" &&
        near(ent.x, ent.z, far, maxOf(ent.w, ent.d, ent.h))
    }

    val shadows = sunCol[0] + sunCol[1] + sunCol[2] > 0.001f && sunShadows && shadowMap?.ok == true
    if (shadows) {
      val shadowMap = this.shadowMap!!
      // The sun camera sits 45 units back along sunDir from the eye. The small z in the up vector
      // keeps the look-at defined when the sun points straight down.
      Matrix.setLookAtM(sunView, 0, eye[0] - sunDir[0] * 45f, eye[1] - sunDir[1] * 45f, eye[2] - sunDir[2] * 45f,
        eye[0], eye[1], eye[2], 0f, 1f, 0.01f)
      Matrix.orthoM(sunProj, 0, -26f, 26f, -26f, 26f, 1f, 110f)
      Matrix.multiplyMM(sunVP, 0, sunProj, 0, sunView, 0)
      GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, shadowMap.fbo[0])
      GLES30.glViewport(0, 0, shadowMap.size, shadowMap.size)
      GLES30.glEnable(GLES30.GL_DEPTH_TEST)
      GLES30.glDepthMask(true)
      GLES30.glClear(GLES30.GL_DEPTH_BUFFER_BIT)
      // The depth offset pushes shadow-map depths back, so lit surfaces do not shadow themselves.
      GLES30.glEnable(GLES30.GL_POLYGON_OFFSET_FILL)
      GLES30.glPolygonOffset(2f, 4f)
      val depth = this.depth!!
      depth.use()
      depth.m4("uViewProj", sunVP)
      depth.m4("uModel", identity)
      for (chunk in chunks) {
        if (abs(chunk.x - eye[0]) <= 46f && abs(chunk.z - eye[2]) <= 46f) chunkMesh(chunk).draw()
      }
      for (ent in solids) solid(ent, depth, true)
      GLES30.glDisable(GLES30.GL_POLYGON_OFFSET_FILL)
    }

    sceneT.bind()
    GLES30.glDisable(GLES30.GL_BLEND)
    GLES30.glDisable(GLES30.GL_CULL_FACE)
    GLES30.glDepthMask(true)
    GLES30.glClearColor(fogCol[0], fogCol[1], fogCol[2], 1f)
    GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
    GLES30.glDisable(GLES30.GL_DEPTH_TEST)
    if (!hasMap || anyOpen) {
      val sky = this.sky!!
      sky.use()
      sky.m4("uLook", lookM)
      sky.f("uTan", tan(Math.toRadians(fovNow / 2.0)).toFloat())
      // viewH must be above zero here.
      sky.f("uAspect", viewW.toFloat() / viewH)
      sky.v3("uTop", skyTop)
      sky.v3("uHorizon", skyHorizon)
      val tex = if (skyTex.isNotEmpty()) texOf(skyTex, 0) else 0
      sky.f("uUseTex", if (tex != 0) 1f else 0f)
      GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, if (tex == 0) white else tex)
      sky.i("uTex", 0)
      GLES30.glBindVertexArray(0)
      GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3)
    }

    GLES30.glEnable(GLES30.GL_DEPTH_TEST)
    GLES30.glDepthFunc(GLES30.GL_LEQUAL)
    lit.use()
    lit.m4("uViewProj", viewProj)
    lit.m4("uShadowMat", if (shadows) sunVP else identity)
    lit.f("uShadowOn", if (shadows) 1f else 0f)
    lit.v3("uCam", eye)
    lit.v3("uSunDir", sunDir)
    lit.v3("uSunCol", sunCol)
    lit.v3("uAmbSky", ambSky)
    lit.v3("uAmbGround", ambGround)
    lit.v3("uFogCol", fogCol)
    lit.f("uFog", fog)
    lit.i("uLights", lightCount)
    GLES30.glUniform4fv(lit.at("uLPos[0]"), 8, lightPos, 0)
    GLES30.glUniform3fv(lit.at("uLCol[0]"), 8, lightCol, 0)
    lit.i("uTex", 0)
    lit.i("uShadow", 1)
    GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
    // shadowMap must exist even when shadows are off, because its texture is bound regardless.
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, shadowMap!!.tex[0])
    GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
    lit.m4("uModel", identity)
    lit.f("uGlow", 0f)
    lit.f("uCut", 0f)
    lit.f("uSpec", 0.35f)

    // This is the culling margin for a 16-cell chunk; with a cell of 2 it is 24 units.
    val chunkSize = 16 * grid.cell * 0.75f
    for (chunk in chunks) {
      if ((dbg and 0x10) != 0) break
      if (near(chunk.x, chunk.z, far, chunkSize)) {
        paint(lit, chunk.tex, WHITE4)
        val mesh = chunkMesh(chunk)
        mesh.draw()
        draws++
        tris += mesh.count / 3
      }
    }

    // doors slide down into the floor as they open
    for (door in doors) {
      val cx = (door.i + 0.5f) * grid.cell
      val cz = (door.j + 0.5f) * grid.cell
      if (near(cx, cz, far, grid.cell)) {
        Matrix.setIdentityM(model, 0)
        // An open door sinks by open * (height - 0.06); with height 3 and open 0.5 it sinks 1.47.
        // It spans a full cell along its axis and 0.22 of a cell across.
        Matrix.translateM(model, 0, cx, -door.open * (grid.height - 0.06f), cz)
        Matrix.scaleM(model, 0, if (door.alongX) grid.cell else grid.cell * 0.22f,
          grid.height, if (door.alongX) grid.cell * 0.22f else grid.cell)
        lit.m4("uModel", model)
        paint(lit, door.tex, WHITE4)
        meshOf("box")?.let { mesh ->
          mesh.draw()
          draws++
          tris += mesh.count / 3
        }
      }
    }

    for (ent in solids) solid(ent, lit, false)

    // Buckets persist between frames, so they are emptied here, and the empty ones are skipped
    // when drawing.
    for (bucket in buckets.values) bucket.n = 0
    val cosYaw = cos(Math.toRadians(eyeYaw.toDouble())).toFloat()
    val sinYaw = sin(Math.toRadians(eyeYaw.toDouble())).toFloat()
    for (ent in ents.values) {
      if (ent.hide || ent.id == hidden || ent.kind != "sprite" || !near(ent.x, ent.z, far, ent.w)) continue
      var tex = if (ent.image.isNotEmpty()) texOf(ent.image, frameOf(ent)) else 0
      if (tex == 0 && ent.image.isNotEmpty() && ent.chase != null) tex = standInTex()
      // Glow is stored in quarters, from 0 to 15: glow 1.3 gives level 5. The key tex * 16 + level
      // is split back apart below. Texture ids are never negative, so no sprite key can equal the
      // bar key -4.
      val glowLevel = (ent.glow * 4f).toInt().coerceIn(0, 15)
      val bucket = buckets.getOrPut(tex * 16L + glowLevel) { MapMesh.Bucket() }
      val fade = if (ent.fade && ent.ttl in 0f..0.3f) ent.ttl / 0.3f else 1f
      val y = ent.y + (if (ent.bob == 0f) 0f else sin(ent.clock * 2.4f + ent.seed) * ent.bob)
      // A flipped sprite negates its half width, which swaps its left and right corners and so
      // mirrors the texture.
      val half = ent.w / 2f * (if (ent.flip) -1f else 1f)
      // The bottom edge runs along (cosYaw, sinYaw), so every sprite turns with the eye's yaw.
      val dx = cosYaw * half
      val x0 = ent.x - dx
      val dz = half * sinYaw
      val z0 = ent.z - dz
      val x1 = ent.x + dx
      val z1 = dz + ent.z
      val dying = ent.state == "die" || ent.state == "dead"
      // a dying sprite tips over away from the eye
      val tilt = if (dying) {
        // The tilt eases in and reaches 1.45 rad after 0.5 s; at 0.25 s it is 0.3625.
        val t = (ent.stateT / 0.5f).coerceIn(0f, 1f)
        1.45f * (t * t)
      } else 0f
      val ex = ent.x - eye[0]
      val ez = ent.z - eye[2]
      // This clamp keeps the lean direction finite when the eye stands on the sprite.
      val dist = sqrt(ex * ex + ez * ez).coerceAtLeast(0.01f)
      val up = ent.h * cos(tilt)
      val lean = ent.h * sin(tilt)
      val leanX = ex / dist * lean
      val leanZ = lean * (ez / dist)
      // A flash of 0.14 brightens the sprite sixfold.
      val bright = if (ent.flash > 0f) ent.flash / 0.14f * 5f + 1f else 1f
      val r = ent.color[0] * fade * bright
      val g = ent.color[1] * fade * bright
      val b = ent.color[2] * fade * bright
      val base = y + (if (dying) 0.02f else 0f)
      // Each vertex is 11 floats: position, three zeros, u, v, and colour. Two triangles make the
      // quad, and the top two corners are shifted by the lean.
      bucket.put(x0, base, z0, 0f, 0f, 0f, 0f, 1f, r, g, b)
      bucket.put(x1, base, z1, 0f, 0f, 0f, 1f, 1f, r, g, b)
      val topX1 = x1 + leanX
      val topZ1 = z1 + leanZ
      val top = base + up
      bucket.put(topX1, top, topZ1, 0f, 0f, 0f, 1f, 0f, r, g, b)
      bucket.put(x0, base, z0, 0f, 0f, 0f, 0f, 1f, r, g, b)
      bucket.put(topX1, top, topZ1, 0f, 0f, 0f, 1f, 0f, r, g, b)
      bucket.put(x0 + leanX, top, z0 + leanZ, 0f, 0f, 0f, 0f, 0f, r, g, b)
      // Bars are drawn only for damaged entities that are not dying.
      if (ent.hpMax > 0f && ent.hp < ent.hpMax && !dying) bars.add(ent)
    }

    if (bars.isNotEmpty()) {
      val bucket = buckets.getOrPut(-4L) { MapMesh.Bucket() }
      for (ent in bars) {
        // The bar is at least 0.7 wide. The backing quad is 0.02 wider on each side. The fill
        // moves from green at full health toward red at zero.
        val hp = (ent.hp / ent.hpMax).coerceIn(0f, 1f)
        val y = ent.y + ent.h + 0.15f
        val half = maxOf(0.35f, ent.w * 0.35f)
        val left = -half
        drawQuad(ent, cosYaw, sinYaw, bucket, y, 0.07f, left - 0.02f, half + 0.02f, 0.02f, 0.02f, 0.02f)
        drawQuad(ent, cosYaw, sinYaw, bucket, y, 0.07f, left, left + half * 2f * hp,
          (1f - hp) * 0.25f + 0.02f, hp * 0.25f + 0.02f, 0.02f)
      }
      bars.clear()
    }

    lit.m4("uModel", identity)
    lit.f("uSpec", 0f)
    lit.v4("uTint", 1f, 1f, 1f, 1f)
    val batch = this.batch!!
    for ((key, bucket) in buckets) {
      if (bucket.n == 0) continue
      // Key -4 is the health-bar bucket; it has no texture and is drawn with glow 3.
      var tex = if (key < 0L) 0 else (key / 16L).toInt()
      val glow = if (key < 0L) 3f else key % 16L / 4f
      lit.f("uCut", if (tex != 0) 0.45f else 0f)
      lit.f("uGlow", glow)
      if (tex == 0) tex = white
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex)
      batch.set(bucket.data, bucket.n)
      batch.draw()
      draws++
      tris += batch.count / 3
    }

    // The counter holds how much of sparkData drawDot has filled.
    val ref = Ref.IntRef()
    val spark = this.spark!!
    spark.use()
    spark.m4("uViewProj", viewProj)
    GLES30.glEnable(GLES30.GL_BLEND)
    // Dots blend with ONE, ONE_MINUS_SRC_ALPHA. Depth writes are off so overlapping dots do not
    // hide one another.
    GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)
    GLES30.glDepthMask(false)
    // ground shadows, fading and shrinking with height above the floor
    for (ent in ents.values) {
      if (!ent.hide && ent.id != hidden && ent.shadow &&
        (ent.kind == "sprite" || ent.body == 1) &&
        ent.glow <= 0.5f && near(ent.x, ent.z, 30f, 1f)) {
        // Only entities with a body look up the physics floor; the rest use height 0.
        val floor = if (ent.body != 0) {
          Physics3.floorAt(boxes, ent.x, ent.z, ent.y, ent.radius, 0.35f)
        } else 0f
        val above = (ent.y - floor).coerceAtLeast(0f)
        // The shadow scale is 1.25 on the ground and falls to 0.65 at 3 units up. The alpha falls
        // from 0.6 to 0.12 by about 2.67 units up.
        val size = maxOf(ent.radius, ent.w * 0.35f) * (1.25f - (0.2f * above).coerceAtMost(0.6f))
        // The 0.03 lift keeps the shadow above the floor surface in depth.
        drawDot(ref, this, ent.x, floor + 0.03f, ent.z, size, 0f, 0f, 0f, 0f, size,
          0f, 0f, 0f, (1f - (above * 0.3f).coerceAtMost(0.8f)) * 0.6f)
      }
    }
    for (s in sparks) {
      if (s.solid) {
        val life = s.life / s.all
        // Solid sparks grow as they age, reaching 1.6 times their size at life 0.
        val size = s.size * (1.6f - life * 0.6f)
        drawDot(ref, this, s.x, s.y, s.z, cosYaw * size, 0f, sinYaw * size, 0f,
          size, 0f, s.r, s.g, s.b, life * 0.5f)
      }
    }
    val sparkMesh = this.sparkMesh!!
    if (ref.element > 0) {
      spark.f("uSolid", 1f)
      sparkMesh.set(sparkData, ref.element)
      sparkMesh.draw()
      draws++
    }
    // The solid batch has been drawn, so the glow batch reuses sparkData from the start.
    ref.element = 0
    for (s in sparks) {
      if (!s.solid) {
        val life = s.life / s.all
        val size = s.size * (life * 0.6f + 0.4f)
        drawDot(ref, this, s.x, s.y, s.z, cosYaw * size, 0f, sinYaw * size, 0f,
          size, 0f, s.r, s.g, s.b, life)
      }
    }
    // a bright core and a soft halo at each lamp
    for (lamp in lamps) {
      if (near(lamp.x, lamp.z, far, 1f)) {
        val flicker = if (lamp.c[4] > 0f) {
          1f - lamp.c[4] * (sin(clock * 13f + (lamp.x * 0.37f + lamp.z) * 7f) * 0.5f *
            sin(clock * 5.3f + lamp.x * 0.37f + lamp.z) + 0.5f)
        } else 1f
        // Each channel is divided by the brightest one, so the core is six times that hue. The
        // 0.001 floor avoids dividing by zero for a black lamp.
        val peak = maxOf(lamp.c[0], lamp.c[1], lamp.c[2], 0.001f)
        val r = lamp.c[0] / peak
        val g = lamp.c[1] / peak
        val b = lamp.c[2] / peak
        // This keeps the glow just below the ceiling.
        val y = minOf(lamp.y + 0.35f, grid.height - 0.06f)
        drawDot(ref, this, lamp.x, y, lamp.z, 0.22f * cosYaw, 0f, 0.22f * sinYaw, 0f, 0.22f,
          0f, 6f * r, 6f * g, 6f * b, flicker)
        drawDot(ref, this, lamp.x, y, lamp.z, cosYaw * 0.9f, 0f, sinYaw * 0.9f, 0f, 0.9f, 0f,
          r * 0.9f, g * 0.9f, b * 0.9f, flicker * 0.5f)
      }
    }
    if (ref.element > 0) {
      spark.f("uSolid", 0f)
      sparkMesh.set(sparkData, ref.element)
      sparkMesh.draw()
      draws++
    }
    GLES30.glDepthMask(true)
    GLES30.glDisable(GLES30.GL_BLEND)
    GLES30.glDisable(GLES30.GL_DEPTH_TEST)
    // Depth is not read after this point, so invalidating it spares the GPU from storing it.
    GLES30.glInvalidateFramebuffer(GLES30.GL_FRAMEBUFFER, 1, intArrayOf(GLES30.GL_DEPTH_ATTACHMENT), 0)
    GLES30.glBindVertexArray(0)

    // bloom: bright pass, then a separable blur
    val q1 = this.q1!!
    val q2 = this.q2!!
    q1.fresh()
    val bright = this.bright!!
    bright.use()
    bright.f("uOver", if (halfFloat) 1f else 0.8f)
    bright.i("uTex", 0)
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, sceneT.tex[0])
    GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3)
    val blur = this.blur!!
    blur.use()
    blur.i("uTex", 0)
    // Debug bit 4 skips the blur. One pass blurs horizontally into q2 and then vertically back
    // into q1, so q1 holds the bloom read below.
    val passes = if ((dbg and 4) != 0) 0 else 1
    repeat(passes) {
      q2.fresh()
      blur.v2("uStep", 1.6f / q1.w, 0f)
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, q1.tex[0])
      GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3)
      q1.fresh()
      blur.v2("uStep", 0f, 1.6f / q1.h)
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, q2.tex[0])
      GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3)
    }

    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
    GLES30.glViewport(0, 0, viewW, viewH)
    // The whole screen is redrawn, so the old colour need not be loaded.
    GLES30.glInvalidateFramebuffer(GLES30.GL_FRAMEBUFFER, 1, intArrayOf(GLES30.GL_COLOR), 0)
    val last = this.last!!
    last.use()
    last.i("uTex", 0)
    last.i("uBloomTex", 1)
    last.f("uBloom", bloom)
    last.f("uExposure", exposure)
    last.f("uVignette", vignette)
    last.v3("uGrade", grade)
    // The flash alpha peaks at 0.55 and falls linearly as flashLeft runs down.
    last.v4("uFlash", sqrt(flashCol[0]), sqrt(flashCol[1]), sqrt(flashCol[2]),
      if (flashLeft > 0f) (flashLeft / flashFor).coerceIn(0f, 1f) * 0.55f else 0f)
    GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, q1.tex[0])
    GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, sceneT.tex[0])
    GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3)
    statDraws = draws
    statTris = tris
    val error = GLES30.glGetError()
    // Only the first error is recorded; later ones are not reported.
    if (error != 0 && Gl3.lastError.isEmpty()) {
      Gl3.fail("OpenGL error 0x" + Integer.toHexString(error))
    }
  }

  companion object {
    private val WHITE4 = floatArrayOf(1f, 1f, 1f, 1f)
  }
}
