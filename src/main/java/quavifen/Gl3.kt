/*
 * Wraps OpenGL ES 3.0 setup in small helpers: shader programs with cached uniform locations,
 * vertex-array meshes fed from one shared direct float buffer, offscreen color targets, a
 * depth-compare shadow map and mipmapped bitmap textures. The shape builders emit interleaved
 * arrays in the LIT layout that Mesh.set uploads, and the GLSL sources at the end are compiled
 * into Program objects elsewhere. Every call here issues GL commands, so all of it must run on the
 * thread that holds the current GL context. Errors are not thrown; they are recorded through fail
 * for callers to read from lastError.
 */
package quavifen

import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLUtils
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

internal object Gl3 {

    const val TAG = "WheeelWorld"

    @Volatile
    var lastError: String = ""

    /**
     * Keeps at most the first 400 characters in lastError while the log gets the full text; each
     * later failure overwrites the earlier one.
     */
    fun fail(what: String) { lastError = what.take(400); Log.e(TAG, what) }

    /**
     * Reports the info log through fail when compilation fails but returns the handle either way,
     * so Program still attaches and links it.
     */
    private fun compile(type: Int, src: String, name: String): Int {
        val s = GLES30.glCreateShader(type)
        GLES30.glShaderSource(s, src)
        GLES30.glCompileShader(s)
        val ok = IntArray(1)
        GLES30.glGetShaderiv(s, GLES30.GL_COMPILE_STATUS, ok, 0)
        if (ok[0] == 0) fail("compile $name: " + GLES30.glGetShaderInfoLog(s))
        return s
    }

    /**
     * Compiles both stages under one name that is used in error messages, then links them; a
     * failed step still leaves id set, and only lastError records it. The setters look up
     * locations against id, but glUniform writes to whichever program is current, so use() must
     * come first.
     */
    class Program(vs: String, fs: String, name: String) {
        val id: Int
        /**
         * Maps uniform names to locations; a name the program lacks caches -1, and GL ignores
         * glUniform calls made with that location.
         */
        private val locations = HashMap<String, Int>()

        init {
            val v = compile(GLES30.GL_VERTEX_SHADER, vs, name)
            val f = compile(GLES30.GL_FRAGMENT_SHADER, fs, name)
            id = GLES30.glCreateProgram()
            GLES30.glAttachShader(id, v); GLES30.glAttachShader(id, f)
            GLES30.glLinkProgram(id)
            val ok = IntArray(1)
            GLES30.glGetProgramiv(id, GLES30.GL_LINK_STATUS, ok, 0)
            if (ok[0] == 0) fail("link $name: " + GLES30.glGetProgramInfoLog(id))
            // The stages are freed with the program that holds them.
            GLES30.glDeleteShader(v); GLES30.glDeleteShader(f)
        }

        fun use() = GLES30.glUseProgram(id)
        // Uniform locations are looked up once and cached by name.
        fun at(u: String) = locations.getOrPut(u) { GLES30.glGetUniformLocation(id, u) }
        fun f(u: String, a: Float) = GLES30.glUniform1f(at(u), a)
        fun i(u: String, a: Int) = GLES30.glUniform1i(at(u), a)
        fun v2(u: String, a: Float, b: Float) = GLES30.glUniform2f(at(u), a, b)
        fun v3(u: String, a: Float, b: Float, c: Float) = GLES30.glUniform3f(at(u), a, b, c)
        /**
         * Reads entries 0 to 2, so the array must hold at least three floats.
         */
        fun v3(u: String, a: FloatArray) = GLES30.glUniform3f(at(u), a[0], a[1], a[2])
        fun v4(u: String, a: Float, b: Float, c: Float, d: Float) = GLES30.glUniform4f(at(u), a, b, c, d)
        /**
         * Uploads one 16-float matrix read from index 0, untransposed, so it must already be in
         * column-major order.
         */
        fun m4(u: String, m: FloatArray) = GLES30.glUniformMatrix4fv(at(u), 1, false, m, 0)
    }

    /**
     * stride is floats per vertex and parts gives the float count of each attribute in
     * attribute-location order; dynamic selects stream rather than static usage on every upload.
     */
    class Mesh(private val stride: Int, private val parts: IntArray, private val dynamic: Boolean = false) {
        private val vao = IntArray(1)
        private val vbo = IntArray(1)
        private var room = 0
        /**
         * Vertex count for draw, replaced by each upload.
         */
        var count = 0

        init {
            GLES30.glGenVertexArrays(1, vao, 0)
            GLES30.glGenBuffers(1, vbo, 0)
            GLES30.glBindVertexArray(vao[0])
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo[0])
            var offset = 0
            // Attribute i takes the next n floats, matching layout(location=i) in the shaders; for
            // LIT (3,3,2,3) the stride is 11 floats, giving byte offsets 0, 12, 24 and 32 within a
            // 44-byte vertex.
            parts.forEachIndexed { i, n ->
                GLES30.glEnableVertexAttribArray(i)
                GLES30.glVertexAttribPointer(i, n, GLES30.GL_FLOAT, false, stride * 4, offset * 4)
                offset += n
            }
            // Unbinding the VAO keeps later attribute setup made elsewhere from being recorded
            // into this one.
            GLES30.glBindVertexArray(0)
        }

        fun set(data: FloatArray, n: Int = data.size) {
            // Integer division: 396 floats at stride 11 give 36 vertices, and a trailing partial
            // vertex is not counted.
            count = n / stride
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo[0])
            // Fills the shared scratch buffer; glBufferData copies from it, so the next upload may
            // reuse it.
            val buf = buffer(data, n)
            // Allocates the whole store again on every call, sized at n floats times 4 bytes.
            GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, n * 4, buf,
                if (dynamic) GLES30.GL_STREAM_DRAW else GLES30.GL_STATIC_DRAW)
            room = n * 4
        }

        fun draw() {
            // Skips the draw call when nothing has been uploaded yet or the last upload was empty.
            if (count == 0) return
            GLES30.glBindVertexArray(vao[0])
            // Draws plain triangles, so count is meant to be a multiple of three; the VAO stays
            // bound afterwards.
            GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, count)
        }

        fun free() {
            GLES30.glDeleteBuffers(1, vbo, 0)
            GLES30.glDeleteVertexArrays(1, vao, 0)
        }
    }

    // Render targets: an offscreen color texture, RGBA8 or half float, with an optional depth
    // renderbuffer.
    class Target(val w: Int, val h: Int, half: Boolean, depth: Boolean) {
        /**
         * Both ids are public so callers can bind the framebuffer or sample the color result.
         */
        val fbo = IntArray(1)
        val tex = IntArray(1)
        private val rbo = IntArray(1)
        /**
         * True only if the framebuffer reported complete when it was created; callers have to
         * check it, for example because half-float color is not renderable on every ES 3.0 device.
         */
        var ok = false

        init {
            GLES30.glGenFramebuffers(1, fbo, 0)
            GLES30.glGenTextures(1, tex, 0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex[0])
            // Allocates storage only, with null data, so the contents are undefined until
            // something is drawn.
            if (half) GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA16F, w, h, 0, GLES30.GL_RGBA, GLES30.GL_HALF_FLOAT, null)
            else GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, w, h, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null)
            // Uses linear filtering with no mipmaps, so the texture can be sampled straight after
            // rendering.
            for (p in intArrayOf(GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_TEXTURE_MAG_FILTER))
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, p, GLES30.GL_LINEAR)
            for (p in intArrayOf(GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_TEXTURE_WRAP_T))
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, p, GLES30.GL_CLAMP_TO_EDGE)

            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo[0])
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D, tex[0], 0)
            // The depth renderbuffer matches the color size and is never sampled.
            if (depth) {
                GLES30.glGenRenderbuffers(1, rbo, 0)
                GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, rbo[0])
                GLES30.glRenderbufferStorage(GLES30.GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT24, w, h)
                GLES30.glFramebufferRenderbuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_ATTACHMENT,
                    GLES30.GL_RENDERBUFFER, rbo[0])
            }
            // Reads the status while this framebuffer is still bound, then restores the default
            // framebuffer.
            ok = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) == GLES30.GL_FRAMEBUFFER_COMPLETE
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        }

        fun bind() {
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo[0])
            // The viewport follows the target size, so returning to the screen needs its own
            // viewport call.
            GLES30.glViewport(0, 0, w, h)
        }

        // Bind and drop the old color contents before drawing over them.
        fun fresh() {
            bind()
            // Invalidates only the color attachment; a depth buffer keeps whatever it held.
            GLES30.glInvalidateFramebuffer(GLES30.GL_FRAMEBUFFER, 1,
                intArrayOf(GLES30.GL_COLOR_ATTACHMENT0), 0)
        }

        fun free() {
            GLES30.glDeleteFramebuffers(1, fbo, 0)
            GLES30.glDeleteTextures(1, tex, 0)
            // rbo stays 0 when no depth buffer was made, because the array starts zeroed, so
            // nothing is deleted in that case.
            if (rbo[0] != 0) GLES30.glDeleteRenderbuffers(1, rbo, 0)
        }
    }

    // The shadow map: one depth texture with the hardware comparison
    // wired in.
    class ShadowMap(val size: Int) {
        val fbo = IntArray(1)
        val tex = IntArray(1)
        var ok = false

        init {
            GLES30.glGenFramebuffers(1, fbo, 0)
            GLES30.glGenTextures(1, tex, 0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex[0])
            // Square 24-bit depth storage, size by size, stored as unsigned ints.
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_DEPTH_COMPONENT24,
                size, size, 0, GLES30.GL_DEPTH_COMPONENT, GLES30.GL_UNSIGNED_INT, null)
            for (p in intArrayOf(GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_TEXTURE_MAG_FILTER))
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, p, GLES30.GL_LINEAR)
            for (p in intArrayOf(GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_TEXTURE_WRAP_T))
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, p, GLES30.GL_CLAMP_TO_EDGE)
            // Compare mode makes a sampler2DShadow lookup return the fraction of filtered samples
            // where the reference depth is less than or equal to the stored one: 1 means lit and 0
            // means shadowed.
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_COMPARE_MODE,
                GLES30.GL_COMPARE_REF_TO_TEXTURE)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_COMPARE_FUNC, GLES30.GL_LEQUAL)
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo[0])
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_ATTACHMENT,
                GLES30.GL_TEXTURE_2D, tex[0], 0)
            // With no color attachment, the draw and read buffers are set to none so the
            // framebuffer can be complete with depth alone.
            GLES30.glDrawBuffers(1, intArrayOf(GLES30.GL_NONE), 0)
            GLES30.glReadBuffer(GLES30.GL_NONE)
            ok = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) == GLES30.GL_FRAMEBUFFER_COMPLETE
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        }
    }

    /**
     * Uploads the bitmap at level 0 and builds mipmaps before setting filters, because the
     * trilinear minify filter reads those levels; returns the new texture id.
     */
    fun texture(b: Bitmap, repeat: Boolean): Int {
        val id = IntArray(1)
        GLES30.glGenTextures(1, id, 0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id[0])
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, b, 0)
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D)
        // With repeat, each copy of the tile alternates direction; otherwise edge texels are
        // stretched.
        val wrap = if (repeat) GLES30.GL_MIRRORED_REPEAT else GLES30.GL_CLAMP_TO_EDGE
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, wrap)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, wrap)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        return id[0]
    }

    // The lit vertex stream: position, normal, texture, color.
    val LIT = intArrayOf(3, 3, 2, 3)
    /**
     * The spark stream holds position, texture, then RGBA color, 9 floats per vertex, matching
     * SPARK_VS locations 0 to 2.
     */
    val SPARK = intArrayOf(3, 2, 4)

    // Shared direct buffer, reused across uploads.
    private var scratch: FloatBuffer? = null
    /**
     * Grows only when n exceeds capacity, to at least 4096 floats, in native byte order as GL
     * reads it; every upload shares this one buffer, so its contents last only until the next
     * call.
     */
    private fun buffer(data: FloatArray, n: Int): FloatBuffer {
        var b = scratch
        if (b == null || b.capacity() < n) {
            b = ByteBuffer.allocateDirect(maxOf(n, 4096) * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            scratch = b
        }
        // Copies the first n floats and rewinds to 0 so GL reads from the start; data must hold at
        // least n floats.
        b.clear(); b.put(data, 0, n); b.position(0)
        return b
    }

    /**
     * Appends vertices to a MapMesh.Bucket as 11 floats in LIT order, with a fixed white color.
     */
    private class Verts {
        val bucket = MapMesh.Bucket()
        fun v(x: Float, y: Float, z: Float, nx: Float, ny: Float, nz: Float, u: Float, v: Float) {
            bucket.put(x, y, z, nx, ny, nz, u, v, 1f, 1f, 1f)
        }
    }

    // Builders: position, normal, texture coordinates interleaved, ready
    // for Mesh.set.
    fun box(): FloatArray {
        val verts = Verts()
        // Emits one face as two triangles. Each corner row holds a and b in -1..1 plus u and v,
        // and the point is the centre plus a/2 along t plus b/2 along s. For the top face, with n
        // (0,1,0), centre (0,1,0), t (1,0,0) and s (0,0,-1), corner (-1,-1) lands at (-0.5, 1,
        // 0.5).
        fun face(nx: Float, ny: Float, nz: Float, sx: Float, sy: Float, sz: Float, tx: Float, ty: Float, tz: Float) {
            val c = arrayOf(
                floatArrayOf(-1f, -1f, 0f, 1f), floatArrayOf(1f, -1f, 1f, 1f),
                floatArrayOf(1f, 1f, 1f, 0f), floatArrayOf(-1f, 1f, 0f, 0f))
            val fs = arrayOf(c[0], c[1], c[2], c[0], c[2], c[3])
            // Face centres put the unit box at x and z from -0.5 to 0.5 and y from 0 to 1, so it
            // rests on the ground at its origin.
            val cx = nx * .5f; val cy = ny * .5f + .5f; val cz = nz * .5f
            for (p in fs) {
                val a = p[0] * .5f; val b = p[1] * .5f
                verts.v(cx + a * tx + b * sx, cy + a * ty + b * sy, cz + a * tz + b * sz, nx, ny, nz, p[2], p[3])
            }
        }
        // Six faces of six vertices give 36 vertices.
        face(0f, 0f, 1f, 0f, 1f, 0f, 1f, 0f, 0f)
        face(0f, 0f, -1f, 0f, 1f, 0f, -1f, 0f, 0f)
        face(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, -1f)
        face(-1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
        face(0f, 1f, 0f, 0f, 0f, -1f, 1f, 0f, 0f)
        face(0f, -1f, 0f, 0f, 0f, 1f, 1f, 0f, 0f)
        return verts.bucket.array()
    }

    /**
     * One unit square in the XZ plane at y 0, facing up and centred on the origin, written as six
     * vertices.
     */
    fun plane(): FloatArray {
        val verts = Verts()
        val h = .5f
        val fs = arrayOf(floatArrayOf(-h, -h, 0f, 0f), floatArrayOf(h, -h, 1f, 0f),
            floatArrayOf(h, h, 1f, 1f), floatArrayOf(-h, h, 0f, 1f))
        for (c in arrayOf(fs[0], fs[1], fs[2], fs[0], fs[2], fs[3]))
            verts.v(c[0], 0f, c[1], 0f, 1f, 0f, c[2], c[3])
        return verts.bucket.array()
    }

    /**
     * A unit-diameter sphere resting on y 0: rings steps the polar angle from top to bottom and
     * around steps the azimuth; the defaults give 10·16·6 = 960 vertices.
     */
    fun sphere(rings: Int = 10, around: Int = 16): FloatArray {
        val verts = Verts()
        fun at(i: Int, j: Int): FloatArray {
            // i 0 is the top pole, at y 1 after scaling, and i = rings is the bottom pole at y 0;
            // j = around repeats angle 0 but with u 1, so the seam gets its own texture
            // coordinates.
            val a = Math.PI * i / rings; val b = 2 * Math.PI * j / around
            val x = (Math.sin(a) * Math.cos(b)).toFloat(); val y = Math.cos(a).toFloat(); val z = (Math.sin(a) * Math.sin(b)).toFloat()
            // The normal is the unit direction itself; the position is half of it, raised by 0.5.
            return floatArrayOf(x * .5f, y * .5f + .5f, z * .5f, x, y, z, j.toFloat() / around, i.toFloat() / rings)
        }
        for (i in 0 until rings) {
            for (j in 0 until around) {
                // Each grid cell becomes two triangles; at the poles one edge shrinks to a point,
                // so those triangles have no area.
                val p = arrayOf(at(i, j), at(i + 1, j), at(i + 1, j + 1), at(i, j + 1))
                for (f in arrayOf(p[0], p[1], p[2], p[0], p[2], p[3]))
                    verts.v(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7])
            }
        }
        return verts.bucket.array()
    }

    /**
     * A unit-height cylinder of radius 0.5 over y 0..1. Each segment adds a side quad, a top cap
     * triangle and a bottom cap triangle, 12 vertices in all, so 16 segments give 192.
     */
    fun cylinder(around: Int = 16): FloatArray {
        val verts = Verts()
        for (i in 0 until around) {
            val a = 2 * Math.PI * i / around; val b = 2 * Math.PI * (i + 1) / around
            val x1 = Math.cos(a).toFloat(); val z1 = Math.sin(a).toFloat(); val x2 = Math.cos(b).toFloat(); val z2 = Math.sin(b).toFloat()
            val s0 = i.toFloat() / around; val s1 = (i + 1f) / around
            // Side vertices use the outward radial normal, with u running around the circumference
            // and v at 1 on the bottom and 0 on the top.
            verts.v(x1 / 2, 0f, z1 / 2, x1, 0f, z1, s0, 1f); verts.v(x2 / 2, 0f, z2 / 2, x2, 0f, z2, s1, 1f)
            verts.v(x2 / 2, 1f, z2 / 2, x2, 0f, z2, s1, 0f); verts.v(x1 / 2, 0f, z1 / 2, x1, 0f, z1, s0, 1f)
            verts.v(x2 / 2, 1f, z2 / 2, x2, 0f, z2, s1, 0f); verts.v(x1 / 2, 1f, z1 / 2, x1, 0f, z1, s0, 0f)
            // The top cap fans out from the centre with an up normal; its uv maps x and z from
            // -0.5..0.5 into 0..1.
            verts.v(0f, 1f, 0f, 0f, 1f, 0f, .5f, .5f); verts.v(x1 / 2, 1f, z1 / 2, 0f, 1f, 0f, x1 / 2 + .5f, z1 / 2 + .5f)
            verts.v(x2 / 2, 1f, z2 / 2, 0f, 1f, 0f, x2 / 2 + .5f, z2 / 2 + .5f)
            // The bottom cap lists its rim in the reverse order to the top, with a down normal.
            verts.v(0f, 0f, 0f, 0f, -1f, 0f, .5f, .5f); verts.v(x2 / 2, 0f, z2 / 2, 0f, -1f, 0f, x2 / 2 + .5f, z2 / 2 + .5f)
            verts.v(x1 / 2, 0f, z1 / 2, 0f, -1f, 0f, x1 / 2 + .5f, z1 / 2 + .5f)
        }
        return verts.bucket.array()
    }

    // ---- Programs ----

    // The lit shader: hemisphere ambient, up to eight point lights with their reach and color, the sun
    // with a filtered shadow lookup, a specular glint, and distance fog.
    const val LIT_VS = """#version 300 es
layout(location=0) in vec3 aPos; layout(location=1) in vec3 aNormal; layout(location=2) in vec2 aUv; layout(location=3) in vec3 aCol;
uniform mat4 uModel, uViewProj, uShadowMat;
uniform vec3 uCam, uSunDir, uSunCol, uAmbSky, uAmbGround;
uniform float uSpec, uFog;
uniform int uLights; uniform vec4 uLPos[8]; uniform vec3 uLCol[8];
out vec2 vUv; out vec3 vLight; out vec3 vSpec; out vec3 vSun; out vec4 vShadow; out float vFog; out float vGlint;
void main() {
  vec4 w = uModel * vec4(aPos, 1.0);
  vec3 raw = mat3(uModel) * aNormal;
  float nl = length(raw);
  bool flatLit = nl < 0.5;
  vec3 n = flatLit ? vec3(0.0, 1.0, 0.0) : raw / nl;
  vec3 toCam = uCam - w.xyz;
  float camDist = length(toCam);
  vec3 v = toCam / max(camDist, 0.001);
  vec3 light = mix(uAmbGround, uAmbSky, flatLit ? 0.7 : n.y * 0.5 + 0.5);
  vec3 spec = vec3(0.0);
  for (int i = 0; i < 8; i++) {
    if (i >= uLights) break;
    vec3 d = uLPos[i].xyz - w.xyz;
    float dist = length(d);
    float k = dist / uLPos[i].w;
    float a = clamp(1.0 - k * k, 0.0, 1.0); a = a * a / (1.0 + dist * dist * 0.15);
    vec3 l = d / max(dist, 0.001);
    float diff = flatLit ? 0.8 : max(dot(n, l), 0.0);
    light += uLCol[i] * (a * diff);
    if (!flatLit && uSpec > 0.0 && diff > 0.0) { float h = max(dot(n, normalize(l + v)), 0.0); h *= h; h *= h; h *= h; spec += uLCol[i] * (a * h * h); }
  }
  float sd = flatLit ? 0.7 : max(dot(n, -uSunDir), 0.0);
  vSun = uSunCol * sd * aCol;
  float g = (!flatLit && uSpec > 0.0 && sd > 0.0) ? max(dot(n, normalize(v - uSunDir)), 0.0) : 0.0;
  g *= g; g *= g; g *= g; g *= g;
  vGlint = g * g * uSpec;
  vLight = light * aCol; vSpec = spec * uSpec * aCol;
  vUv = aUv; vShadow = uShadowMat * w;
  vFog = 1.0 - exp(-uFog * camDist);
  gl_Position = uViewProj * w;
}"""

    /**
     * Combines terms that LIT_VS computes per vertex. That stage treats normals shorter than 0.5
     * as flat-lit, with fixed up-facing light and no glint. It fades each point light by
     * (1-(d/reach)²)²/(1+0.15d²), so reach 10 at distance 5 gives 0.5625/4.75 ≈ 0.118. In this
     * stage texels are squared before lighting, and the shadow position maps from clip space into
     * 0..1. Points outside the map stay lit; elsewhere four comparisons 1/1024 apart, biased by
     * 0.0025, are averaged. uGlow above 0.5 halves the fog.
     */
    const val LIT_FS = """#version 300 es
precision mediump float; precision highp sampler2DShadow;
in vec2 vUv; in vec3 vLight; in vec3 vSpec; in vec3 vSun; in highp vec4 vShadow; in float vFog; in float vGlint;
out vec4 o;
uniform sampler2D uTex; uniform sampler2DShadow uShadow;
uniform vec4 uTint; uniform float uGlow, uShadowOn, uCut; uniform vec3 uFogCol; uniform highp vec3 uSunCol;
void main() {
  vec4 t = texture(uTex, vUv);
  if (t.a < uCut) discard;
  vec3 albedo = t.rgb * t.rgb * uTint.rgb;
  float sh = 1.0;
  if (uShadowOn > 0.5) {
    highp vec3 p = vShadow.xyz / vShadow.w * 0.5 + 0.5;
    if (p.x > 0.0 && p.x < 1.0 && p.y > 0.0 && p.y < 1.0 && p.z < 1.0) {
      highp float b = p.z - 0.0025; highp float px = 1.0 / 1024.0;
      sh = (texture(uShadow, vec3(p.xy + vec2(-px, -px), b)) + texture(uShadow, vec3(p.xy + vec2(px, -px), b))
          + texture(uShadow, vec3(p.xy + vec2(-px, px), b)) + texture(uShadow, vec3(p.xy + vec2(px, px), b))) * 0.25;
    }
  }
  vec3 c = albedo * (vLight + vSun * sh + uGlow) + vSpec + uSunCol * (vGlint * sh);
  o = vec4(mix(c, uFogCol, vFog * (uGlow > 0.5 ? 0.5 : 1.0)), t.a * uTint.a);
}"""

    // Depth-only pass that fills the shadow map.
    const val DEPTH_VS = """#version 300 es
layout(location=0) in vec3 aPos;
uniform mat4 uModel, uViewProj;
void main() { gl_Position = uViewProj * uModel * vec4(aPos, 1.0); }"""
    /**
     * The fragment stage is empty, so only depth is written; DEPTH_VS reads only location 0, so
     * LIT meshes draw into the shadow map unchanged.
     */
    const val DEPTH_FS = """#version 300 es
precision mediump float;
void main() {}"""

    // The sky: a gradient, or the panorama sampled along the direction the camera is looking.
    const val SKY_VS = """#version 300 es
uniform mat4 uLook; uniform float uTan, uAspect;
out vec2 vUv; out vec3 vDir;
void main() {
  vec2 p = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
  vUv = p; vec2 q = p * 2.0 - 1.0;
  vDir = (uLook * vec4(q.x * uTan * uAspect, q.y * uTan, -1.0, 0.0)).xyz;
  gl_Position = vec4(q, 0.0, 1.0);
}"""
    /**
     * vDir comes from SKY_VS, where gl_VertexID 0, 1 and 2 give p (0,0), (2,0) and (0,2): one
     * triangle that covers the screen with no vertex buffer. q spans -1..3, and uLook rotates the
     * view ray. In this stage the panorama u wraps the azimuth from atan, and v is 0.5 at the
     * horizon and clamps to 0 from d.y 0.833 upward. The texture takes over from the horizon color
     * as d.y goes from -0.05 to 0.1.
     */
    const val SKY_FS = """#version 300 es
precision mediump float;
in vec2 vUv; in highp vec3 vDir; out vec4 o;
uniform float uUseTex; uniform vec3 uTop, uHorizon; uniform sampler2D uTex;
void main() {
  highp vec3 d = vDir * inversesqrt(dot(vDir, vDir));
  vec3 c = mix(uHorizon, uTop, sqrt(clamp(d.y, 0.0, 1.0)));
  if (uUseTex > 0.5) { vec3 t = texture(uTex, vec2(atan(d.x, -d.z) / 6.2831853 + 0.5, clamp(0.5 - d.y * 0.6, 0.0, 1.0))).rgb; c = mix(uHorizon, t * t, smoothstep(-0.05, 0.1, d.y)); }
  o = vec4(c, 1.0);
}"""

    // The billboards: each particle is a soft round spot in its vertex color.
    const val SPARK_VS = """#version 300 es
layout(location=0) in vec3 aPos; layout(location=1) in vec2 aUv; layout(location=2) in vec4 aCol;
uniform mat4 uViewProj;
out vec2 vUv; out vec4 vCol;
void main() { vUv = aUv; vCol = aCol; gl_Position = uViewProj * vec4(aPos, 1.0); }"""
    /**
     * The spot fades from 1 at the uv centre to 0 at radius 0.5, and the color is premultiplied by
     * that alpha. With uSolid 0 the written alpha is zero, so under a ONE, ONE_MINUS_SRC_ALPHA
     * blend the color simply adds.
     */
    const val SPARK_FS = """#version 300 es
precision mediump float;
in vec2 vUv; in vec4 vCol; out vec4 o;
uniform float uSolid;
void main() {
  float a = smoothstep(1.0, 0.0, length(vUv - 0.5) * 2.0) * vCol.a;
  o = vec4(vCol.rgb * a, a * uSolid);
}"""

    // The filters: threshold the bright parts, blur them in separable steps, add them over the scene,
    // then tone map, grade, vignette and mix in the flash. Every step draws the full-screen triangle,
    // so the vertex shader is the same for all.
    const val QUAD_VS = """#version 300 es
out vec2 vUv;
void main() { vec2 p = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2)); vUv = p; gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0); }"""

    /**
     * Soft threshold: keeps the part of the brightest channel above uOver and scales all channels
     * by the same factor. l 1.5 with uOver 1 scales by 1/3, leaving a peak of 0.5, and anything at
     * or below uOver turns black.
     */
    const val BRIGHT_FS = """#version 300 es
precision mediump float;
in vec2 vUv; out vec4 o; uniform sampler2D uTex; uniform float uOver;
void main() { vec3 c = texture(uTex, vUv).rgb; float l = max(c.r, max(c.g, c.b)); o = vec4(c * clamp((l - uOver) / max(l, 0.001), 0.0, 1.0), 1.0); }"""

    /**
     * Five taps whose outer offsets of 1.385 and 3.231 steps fall between texels, so linear
     * filtering blends neighbours; the weights sum to 0.999. uStep is one texel along a single
     * axis, so a horizontal pass and a vertical pass together make the full blur.
     */
    const val BLUR_FS = """#version 300 es
precision mediump float;
in vec2 vUv; out vec4 o; uniform sampler2D uTex; uniform vec2 uStep;
void main() {
  vec3 c = texture(uTex, vUv).rgb * 0.227;
  c += (texture(uTex, vUv + uStep * 1.385).rgb + texture(uTex, vUv - uStep * 1.385).rgb) * 0.316;
  c += (texture(uTex, vUv + uStep * 3.231).rgb + texture(uTex, vUv - uStep * 3.231).rgb) * 0.070;
  o = vec4(c, 1.0);
}"""

    /**
     * Order matters: bloom is added and exposure applied before the curve, which maps 1 to
     * 2.54/3.16 ≈ 0.80 and flattens highlights toward 1. sqrt then undoes the squaring done on
     * texture reads. The vignette starts about 0.31 from the centre and reaches full uVignette at
     * the corners, where dot(q,q) is 0.5; the flash is blended in last, by uFlash.a.
     */
    const val FINAL_FS = """#version 300 es
precision mediump float;
in vec2 vUv; out vec4 o;
uniform sampler2D uTex, uBloomTex; uniform float uBloom, uExposure, uVignette; uniform vec3 uGrade; uniform vec4 uFlash;
void main() {
  vec3 c = texture(uTex, vUv).rgb + texture(uBloomTex, vUv).rgb * uBloom;
  c *= uExposure;
  c = clamp((c * (2.51 * c + 0.03)) / (c * (2.43 * c + 0.59) + 0.14), 0.0, 1.0);
  c = sqrt(c) * uGrade;
  vec2 q = vUv - 0.5;
  c *= 1.0 - uVignette * clamp(dot(q, q) * 2.6 - 0.25, 0.0, 1.0);
  c = mix(c, uFlash.rgb, uFlash.a);
  o = vec4(c, 1.0);
}"""
}
