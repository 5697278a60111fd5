package quavifen

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGL15
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES30
import android.os.Handler
import android.util.Log
import android.view.Choreographer
import android.view.TextureView
import android.widget.FrameLayout

/**
 * A 3D scene drawn with OpenGL ES 3 into a texture view: lit and shadowed
 * meshes, a sky, particles, bloom, and a tone-mapped final pass.
 */
class World( context: Context ) : FrameLayout( context ), TextureView.SurfaceTextureListener {

	/**
	 * A normal shorter than 0.5 after the model transform marks a flat-lit vertex: it faces up,
	 * takes fixed diffuse terms, and gets no specular or glint.
	 */
	private lateinit var lit : Gl3.Program
	private lateinit var depth : Gl3.Program
	/** Soft round particles, tinted per vertex. */
	private lateinit var spark : Gl3.Program
	/**
	 * Vertex ids 0, 1 and 2 map to (0,0), (2,0) and (0,2), one triangle that covers the whole
	 * screen without a vertex buffer.
	 */
	private lateinit var sky : Gl3.Program
	/**
	 * Passes only the share of the brightest channel above uOver; for example, with l = 1.5 and
	 * uOver = 1, the color is scaled by 0.5 / 1.5 = 1/3.
	 */
	private lateinit var bright : Gl3.Program
	private lateinit var blur : Gl3.Program
	/** Final combine: scene + bloom -> exposure -> ACES tone map -> grade ->
	 *  vignette -> flash. */
	private lateinit var last : Gl3.Program
	private lateinit var shadowMap : Gl3.ShadowMap
	private lateinit var batch : Gl3.Mesh
	private lateinit var sparkMesh : Gl3.Mesh
	private var eglDisplay : EGLDisplay = EGL14.EGL_NO_DISPLAY
	private var context3 : EGLContext = EGL14.EGL_NO_CONTEXT
	private var config : EGLConfig? = null
	private var surface : EGLSurface = EGL14.EGL_NO_SURFACE
	private var ready = false
	/** Whether color targets use half floats: read from the extensions in [open],
	 *  cleared when such a target fails. */
	private var halfFloat = false
	/** The HDR chain: scene target + two quarter-size bloom buffers. */
	private var sceneT : Gl3.Target? = null
	private var q1 : Gl3.Target? = null
	private var q2 : Gl3.Target? = null
	/** A texture's frames; animated sources keep every frame. */
	private class Tex( val kind : String, val frames : List<android.graphics.Bitmap> )
	{
		var ids : IntArray? = null
	}
	/** A piece of static geometry placed at ([x], [z]). */
	private class Chunk( val tex : String, val x : Float, val z : Float, val data : FloatArray )
	{
		var mesh : Gl3.Mesh? = null
	}
	private var standIn = 0
	private var white = 0
	/** Guards the scene data shared between threads. */
	private val lock = Any()
	private val textures = HashMap<String, Tex>()
	private var chunks = ArrayList<Chunk>()
	/** Vertex data per base shape. */
	private val meshData = HashMap<String, FloatArray>()
	private val meshes = HashMap<String, Gl3.Mesh>()
	private val trash = ArrayList<Gl3.Mesh>()
	private var gl : Handler? = null
	private var lastNanos = 0L
	private var viewW = 0
	private var viewH = 0
	/** Render resolution relative to the view size. */
	private var scale = 1f
	private val frameCall = object : Choreographer.FrameCallback
	{
		override fun doFrame( frameTimeNanos : Long )
		{
			frame( frameTimeNanos )
		}
	}

	/** Creates the GL context and surface, compiles the pipeline, and starts the frame loop. */
	private fun open( st : SurfaceTexture, w : Int, h : Int )
	{
		// Clamped to 1 so the sizes derived in targets() never start from zero.
		viewW = w.coerceAtLeast( 1 )
		viewH = h.coerceAtLeast( 1 )
		// The context outlives surfaces: a new SurfaceTexture only gets a new window surface, and
		// programs are kept.
		if( context3 == EGL14.EGL_NO_CONTEXT )
		{
			eglDisplay = EGL14.eglGetDisplay( EGL14.EGL_DEFAULT_DISPLAY )
			val version = IntArray( 2 )
			// Major and minor version go into slots 0 and 1 of one array.
			EGL14.eglInitialize( eglDisplay, version, 0, version, 1 )
			val configs = arrayOfNulls<EGLConfig>( 1 )
			val number = IntArray( 1 )
			EGL14.eglChooseConfig( eglDisplay, intArrayOf(
				EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL15.EGL_OPENGL_ES3_BIT, EGL14.EGL_NONE ),
				0, configs, 0, 1, number, 0 )
			config = configs[ 0 ]
			// Only one matching config is asked for; the slot stays null when none supports ES 3
			// with 8-bit RGBA.
			if( config == null )
			{
				Gl3.fail( "this phone has no OpenGL ES 3" )
				return
			}
			context3 = EGL14.eglCreateContext( eglDisplay, config, EGL14.EGL_NO_CONTEXT,
				intArrayOf( EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE ), 0 )
			// A fresh context owns none of the old context's GL objects: drop
			// their ids so everything is rebuilt against the new one.
			synchronized( lock )
			{
				for( chunk in chunks )
				{
					chunk.mesh = null
				}
				for( tex in textures.values )
				{
					tex.ids = null
				}
				standIn = 0
				meshes.clear()
				trash.clear()
			}
			// These targets belonged to the old context, so they are dropped rather than freed;
			// targets() builds new ones.
			sceneT = null
			q1 = null
			q2 = null
			// Cleared so the programs, shadow map and built-in meshes are rebuilt for the new
			// context.
			ready = false
			if( context3 == EGL14.EGL_NO_CONTEXT )
			{
				Gl3.fail( "no OpenGL ES 3 context" )
				return
			}
		}
		surface = EGL14.eglCreateWindowSurface( eglDisplay, config, st, intArrayOf( EGL14.EGL_NONE ), 0 )
		if( surface == EGL14.EGL_NO_SURFACE )
		{
			Gl3.fail( "no drawing surface: " + EGL14.eglGetError() )
			return
		}
		EGL14.eglMakeCurrent( eglDisplay, surface, surface, context3 )
		// Swaps do not wait for vsync; frames are paced by the Choreographer callback.
		EGL14.eglSwapInterval( eglDisplay, 0 )
		if( !ready )
		{
			// Needs the current context, so it must follow eglMakeCurrent; orEmpty covers a null
			// return.
			val ext = GLES30.glGetString( GLES30.GL_EXTENSIONS ).orEmpty()
			// Either extension makes half-float color targets renderable.
			halfFloat = "EXT_color_buffer_half_float" in ext || "EXT_color_buffer_float" in ext
			// Lit surfaces: hemisphere ambient, up to eight point lights and the
			// sun per vertex; shadow lookup, glint and fog per fragment.
			lit = Gl3.Program(
				"""
				#version 300 es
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
				}""".trimIndent(),
				"""
				#version 300 es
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
				}""".trimIndent(), "lit" )
			// positions only, filling the shadow map through a cheap program.
			depth = Gl3.Program(
				"""
				#version 300 es
				layout(location=0) in vec3 aPos;
				uniform mat4 uModel, uViewProj;
				void main() { gl_Position = uViewProj * uModel * vec4(aPos, 1.0); }""".trimIndent(),
				"""
				#version 300 es
				precision mediump float;
				void main() {}""".trimIndent(), "depth" )
			spark = Gl3.Program(
				"""
				#version 300 es
				layout(location=0) in vec3 aPos; layout(location=1) in vec2 aUv; layout(location=2) in vec4 aCol;
				uniform mat4 uViewProj;
				out vec2 vUv; out vec4 vCol;
				void main() { vUv = aUv; vCol = aCol; gl_Position = uViewProj * vec4(aPos, 1.0); }""".trimIndent(),
				"""
				#version 300 es
				precision mediump float;
				in vec2 vUv; in vec4 vCol; out vec4 o;
				uniform float uSolid;
				void main() {
				  float a = smoothstep(1.0, 0.0, length(vUv - 0.5) * 2.0) * vCol.a;
				  o = vec4(vCol.rgb * a, a * uSolid);
				}""".trimIndent(), "spark" )
			// the sky: one full-screen triangle, a gradient or an equirectangular texture.
			sky = Gl3.Program(
				"""
				#version 300 es
				uniform mat4 uLook; uniform float uTan, uAspect;
				out vec2 vUv; out vec3 vDir;
				void main() {
				  vec2 p = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
				  vUv = p; vec2 q = p * 2.0 - 1.0;
				  vDir = (uLook * vec4(q.x * uTan * uAspect, q.y * uTan, -1.0, 0.0)).xyz;
				  gl_Position = vec4(q, 0.0, 1.0);
				}""".trimIndent(),
				"""
				#version 300 es
				precision mediump float;
				in vec2 vUv; in highp vec3 vDir; out vec4 o;
				uniform float uUseTex; uniform vec3 uTop, uHorizon; uniform sampler2D uTex;
				void main() {
				  highp vec3 d = vDir * inversesqrt(dot(vDir, vDir));
				  vec3 c = mix(uHorizon, uTop, sqrt(clamp(d.y, 0.0, 1.0)));
				  if (uUseTex > 0.5) { vec3 t = texture(uTex, vec2(atan(d.x, -d.z) / 6.2831853 + 0.5, clamp(0.5 - d.y * 0.6, 0.0, 1.0))).rgb; c = mix(uHorizon, t * t, smoothstep(-0.05, 0.1, d.y)); }
				  o = vec4(c, 1.0);
				}""".trimIndent(), "sky" )
			// bloom: bright-pass at quarter resolution, two separable blurs, and
			// one combine that tone-maps.
			bright = Gl3.Program(
				"""
				#version 300 es
				out vec2 vUv;
				void main() { vec2 p = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2)); vUv = p; gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0); }""".trimIndent(),
				"""
				#version 300 es
				precision mediump float;
				in vec2 vUv; out vec4 o; uniform sampler2D uTex; uniform float uOver;
				void main() { vec3 c = texture(uTex, vUv).rgb; float l = max(c.r, max(c.g, c.b)); o = vec4(c * clamp((l - uOver) / max(l, 0.001), 0.0, 1.0), 1.0); }""".trimIndent(), "bright" )
			// Tap weights 0.227 + 2 * 0.316 + 2 * 0.070 sum to about 1, so blurring keeps
			// brightness; uStep sets the blur axis.
			blur = Gl3.Program(
				"""
				#version 300 es
				out vec2 vUv;
				void main() { vec2 p = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2)); vUv = p; gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0); }""".trimIndent(),
				"""
				#version 300 es
				precision mediump float;
				in vec2 vUv; out vec4 o; uniform sampler2D uTex; uniform vec2 uStep;
				void main() {
				  vec3 c = texture(uTex, vUv).rgb * 0.227;
				  c += (texture(uTex, vUv + uStep * 1.385).rgb + texture(uTex, vUv - uStep * 1.385).rgb) * 0.316;
				  c += (texture(uTex, vUv + uStep * 3.231).rgb + texture(uTex, vUv - uStep * 3.231).rgb) * 0.070;
				  o = vec4(c, 1.0);
				}""".trimIndent(), "blur" )
			// sqrt undoes the squaring that lit and sky apply to texture colors, so grading works
			// on roughly gamma-encoded values after the tone map.
			last = Gl3.Program(
				"""
				#version 300 es
				out vec2 vUv;
				void main() { vec2 p = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2)); vUv = p; gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0); }""".trimIndent(),
				"""
				#version 300 es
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
				}""".trimIndent(), "final" )
			// The size must match the 1.0 / 1024.0 texel step in the lit shader's four-tap shadow
			// filter; change both together.
			shadowMap = Gl3.ShadowMap( 1024 )
			// 11 floats per vertex: position 3 + normal 3 + uv 2 + color 3, matching the lit
			// program's attribute locations 0 to 3.
			batch = Gl3.Mesh( 11, Gl3.LIT, dynamic = true )
			// 9 floats per vertex: position 3 + uv 2 + color 4, matching the spark program's
			// attributes.
			sparkMesh = Gl3.Mesh( 9, Gl3.SPARK, dynamic = true )
			// A white texture for untextured objects to sample.
			white = Gl3.texture(
				android.graphics.Bitmap.createBitmap( intArrayOf( -1, -1, -1, -1 ), 2, 2,
					android.graphics.Bitmap.Config.ARGB_8888 ), mip = true )
			// Base shapes are shared across threads, so they are written under the lock.
			synchronized( lock )
			{
				meshData[ "box" ] = Gl3.box()
				meshData[ "plane" ] = Gl3.plane()
				meshData[ "sphere" ] = Gl3.sphere()
				meshData[ "cylinder" ] = Gl3.cylinder()
			}
			Log.i( "WheeelWorld", "open ${viewW}x$viewH halfFloat=$halfFloat ${GLES30.glGetString( GLES30.GL_RENDERER )}" )
			// Set last, so the compile block runs again on this context only if setup did not
			// finish.
			ready = true
		}
		// Runs on every open, after ready is set, so target sizes follow the new view size.
		targets()
		lastNanos = 0L
		// Restart the frame loop; removing first keeps a single callback pending.
		Choreographer.getInstance().removeFrameCallback( frameCall )
		Choreographer.getInstance().postFrameCallback( frameCall )
	}

	/** (Re)creates the render targets: the scene, and two quarter-size buffers
	 *  for bloom. Falls back to 8-bit color when a half-float scene target fails. */
	private fun targets()
	{
		if( !ready || surface == EGL14.EGL_NO_SURFACE ) return
		// Old targets are freed before new ones are made, so resizing does not leak GPU memory.
		sceneT?.free(); q1?.free(); q2?.free()
		// With a 1080x2340 view at scale 0.5, the scene is 540x1170 and each bloom buffer is
		// 135x292; the minimum is 16, and 16 / 4 = 4 is raised to 8.
		val w = ( viewW * scale ).toInt().coerceAtLeast( 16 )
		val h = ( viewH * scale ).toInt().coerceAtLeast( 16 )
		var scene = Gl3.Target( w, h, halfFloat, depth = true )
		// Clearing halfFloat keeps the bloom buffers and later rebuilds on 8-bit color as well.
		if( !scene.ok && halfFloat )
		{
			scene.free()
			halfFloat = false
			scene = Gl3.Target( w, h, false, depth = true )
		}
		sceneT = scene
		q1 = Gl3.Target( (w / 4).coerceAtLeast( 8 ), (h / 4).coerceAtLeast( 8 ), halfFloat, depth = false )
		q2 = Gl3.Target( (w / 4).coerceAtLeast( 8 ), (h / 4).coerceAtLeast( 8 ), halfFloat, depth = false )
	}
}
