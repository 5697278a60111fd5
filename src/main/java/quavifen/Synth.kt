package quavifen

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

/**
 * Sound engine: looping music voices plus a pool of one-shot effects,
 * synthesized and mixed into one stereo AudioTrack on a daemon thread.
 *
 * music(...) starts or replaces the loop; play(...) adds an effect
 * (new effects are dropped while 24 or more are active).
 */
class Synth {

    companion object {
        const val RATE = 22050

        /** When non-null, every mixed buffer is also appended to this
         *  file, each preceded by a millisecond timestamp. */
        @Volatile var tee: File? = null
    }

    @Volatile var on = true
    @Volatile var paused = false
    @Volatile var effects = 1f
    @Volatile var tune = 1f
    @Volatile private var alive = false
    private var thread: Thread? = null
    private var track: AudioTrack? = null
    private val lock = Any()

    // music loop: melody square + bass triangle, each stepping through
    // its own notes against one shared sample clock
    private class Voice(@JvmField val notes: FloatArray, @JvmField val beats: FloatArray, @JvmField val square: Boolean, @JvmField val gain: Float) {
        @JvmField var at = 0
        @JvmField var left = 0
        @JvmField var phase = 0.0
    }
    private var voices: List<Voice> = emptyList()

    private var samplesPerBeat = RATE / 2

    fun music(bpm: Double, melody: String, bass: String, volume: Double) {
        val v = volume.toFloat().coerceIn(0f, 1f)
        val list = ArrayList<Voice>()
        // A string that fails to parse adds no voice; if both fail, voices becomes empty and the
        // current music stops.
        SynthMath.parse(melody)?.let { list += Voice(it.first, it.second, true, 0.10f * v) }
        SynthMath.parse(bass)?.let { list += Voice(it.first, it.second, false, 0.16f * v) }
        // bpm is clamped to 40..300, giving 33075..4410 samples per beat. Tempo and voices change
        // together under the lock, so the mixer never pairs new notes with the old tempo.
        synchronized(lock) { samplesPerBeat = (RATE * 60.0 / bpm.coerceIn(40.0, 300.0)).toInt(); voices = list }
        if (list.isNotEmpty()) start()
    }

    // one-shot effect voices: a frequency sweep with an optional
    // filtered-noise blend, a start delay and a decay curve
    private class Fx(val f0: Float, val f1: Float, val total: Int, val noise: Float,
                     val wave: Int, val gl: Float, val gr: Float, var wait: Int,
                     val lp: Float, val curve: Float) {
        @JvmField var n = 0
        @JvmField var phase = 0.0
        @JvmField var seed = 12345
        @JvmField var low = 0f
    }
    private val fx = ArrayList<Fx>()

    /** pan -1..1 (center=0); placed with equal-power left/right levels */
    fun play(kind: String, gain: Float = 1f, pan: Float = 0f) {
        if (!on || effects <= 0f || gain <= 0.01f) return
        val plans = SynthMath.effect(kind) ?: return
        val g = gain.coerceIn(0f, 1.5f) * effects
        // Pan 0 gives pi/4, where cos and sin are about 0.707; times 1.41 that is about 1.0 on
        // each side. Pan -1 gives 1.41 left and 0 right.
        val rad = (pan.coerceIn(-1f, 1f) + 1f) * Math.PI / 4   // 0..pi/2
        val gl = cos(rad).toFloat() * 1.41f
        val gr = sin(rad).toFloat() * 1.41f
        synchronized(lock) {
            // The cap is checked once per call and every row of the plan is added, so the pool can
            // hold a few more than 24.
            if (fx.size < 24) {
                // Row layout: start and end frequency, seconds, noise mix, wave (above 1.5 is
                // noise only, above 0 is square, otherwise sine), level, then optional delay
                // seconds, low-pass coefficient and decay exponent.
                for (p in plans) fx += Fx(
                    p[0], p[1], (p[2] * RATE).toInt().coerceAtLeast(1), p[3],
                    if (p[4] > 1.5f) 2 else if (p[4] > 0f) 1 else 0,
                    p[5] * g * gl, p[5] * g * gr,
                    p.getOrElse(6) { 0f }.let { (it * RATE).toInt() },
                    p.getOrElse(7) { 1f }.coerceIn(0.01f, 1f),
                    p.getOrElse(8) { 1f }.coerceIn(0.2f, 8f))
            }
        }
        start()
    }

    private fun start() {
        if (alive) return
        alive = true
        thread = Thread({ run() }, "wheeel-synth").apply { isDaemon = true; start() }
    }

    fun stop() {
        alive = false
        try { thread?.join(300) } catch (_: Throwable) {}
        thread = null
        try { track?.release() } catch (_: Throwable) {}
        track = null
    }

    private fun run() {
        val min = android.media.AudioTrack.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(2048)
        val t = try {
            AudioTrack.Builder().setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                .setBufferSizeInBytes(min * 2).setTransferMode(AudioTrack.MODE_STREAM).build()
        } catch (e: Throwable) { alive = false; return }
        track = t
        try { t.play() } catch (e: Throwable) { alive = false; try { t.release() } catch (_: Throwable) {}; if (track === t) track = null; return }
        // 441 stereo frames make 20 ms at 22050 Hz.
        val frame = ShortArray(441 * 2)
        val tap = tee?.let {
            try { DataOutputStream(BufferedOutputStream(FileOutputStream(it, true), 1 shl 16)) } catch (_: Throwable) { null }
        }
        // each buffer is stored as an i64 timestamp followed by the
        // interleaved stereo i16 samples (little-endian)
        val bb = ByteBuffer.allocate(frame.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        var quiet = 0
        while (alive) {
            var any = false
            synchronized(lock) {
                var i = 0
                while (i < frame.size) {
                    var l = 0f; var r = 0f
                    if (on && !paused) for (v in voices) {
                        // A note ends when left reaches zero: at wraps to 0 past the last note,
                        // the new length is beats × samplesPerBeat (at least one sample), and at
                        // then points one past the playing note. At 120 bpm, 11025 samples per
                        // beat, a 0.5 beat note lasts 5512 samples.
                        if (v.left <= 0) { v.at = if (v.at >= v.notes.size) 0 else v.at; v.left = (v.beats[v.at] * samplesPerBeat).toInt().coerceAtLeast(1); v.phase = 0.0; v.at++ }
                        val f = v.notes[(v.at - 1).coerceAtLeast(0)]
                        if (f > 0f) {
                            any = true; v.phase += f / RATE; val ph = v.phase - floor(v.phase)
                            // Attack ramps up over the first 200 samples of a note and release
                            // fades over its last 600, so steps between notes don't click.
                            val env = kotlin.math.min(1f, kotlin.math.min((v.beats[(v.at - 1).coerceAtLeast(0)] * samplesPerBeat - v.left.toFloat()) / 200f, v.left.toFloat() / 600f))
                            val s = if (v.square) (if (ph < 0.5) 1f else -1f) else abs(ph.toFloat() - 0.5f) * 4f - 1f   // triangle
                            l += s * v.gain * env * tune; r += s * v.gain * env * tune
                        }
                        v.left--
                    }
                    // effect voices: start delay, frequency sweep, optional
                    // noise, decay envelope; finished ones are removed
                    if (on) {
                        val iter = fx.iterator()
                        while (iter.hasNext()) {
                            val e = iter.next()
                            // A delayed effect counts as activity, so the thread doesn't end
                            // before it sounds.
                            if (e.wait > 0) { e.wait--; any = true; continue }
                            if (e.n >= e.total) { iter.remove(); continue }
                            any = true
                            val u = e.n.toFloat() / e.total
                            val f = e.f0 + (e.f1 - e.f0) * u
                            e.phase += f / RATE; val ph = e.phase - floor(e.phase)
                            var s = when (e.wave) {
                                1 -> if (ph < 0.5) 1f else -1f
                                2 -> 0f
                                else -> sin(ph * 2 * PI).toFloat()
                            }
                            if (e.noise > 0f) {
                                // Int overflow wraps here. Bits 16..30 give 0..32767, mapped to
                                // about -1..1.
                                e.seed = e.seed * 1103515245 + 12345
                                val white = ((e.seed ushr 16) and 0x7fff) / 16384f - 1f
                                // one-pole low-pass on the noise; when lp<1 the
                                // level is boosted back up to compensate
                                e.low += (white - e.low) * e.lp
                                // lp is at least 0.01, so the boost is at most 10; lp 0.25 gives
                                // 2.
                                val comp = if (e.lp < 1f) 1f / kotlin.math.sqrt(e.lp).coerceAtMost(4f) else 1f
                                s = s * (1f - e.noise) + e.low * e.noise * comp
                            }
                            // The decay is (1-u)^curve, with a 30-sample fade-in against clicks.
                            val env = (1f - u).pow(e.curve) * kotlin.math.min(1f, e.n / 30f)
                            l += s * e.gl * env; r += s * e.gr * env
                            e.n++
                        }
                    }
                    // tanh soft-clips the mix after a gain of 1.2, so dense mixes saturate instead
                    // of wrapping.
                    frame[i] = (kotlin.math.tanh(l * 1.2).toFloat().coerceIn(-1f, 1f) * 32767).toInt().toShort()
                    frame[i + 1] = (kotlin.math.tanh(r * 1.2).toFloat().coerceIn(-1f, 1f) * 32767).toInt().toShort()
                    i += 2
                }
            }
            if (tap != null) try {
                tap.writeLong(java.lang.Long.reverseBytes(System.currentTimeMillis()))
                bb.clear()
                bb.asShortBuffer().put(frame)
                tap.write(bb.array(), 0, bb.capacity())
            } catch (_: Throwable) {}
            // A blocking stream write paces the loop to playback; a failed write ends the thread.
            try { t.write(frame, 0, frame.size) } catch (e: Throwable) { alive = false; break }
            // end the thread after ~100 silent buffers with nothing queued; alive is cleared under
            // the lock, so a play or music that comes after this check starts a new thread
            if (any) quiet = 0 else if (++quiet > 100) {
                val done = synchronized(lock) { (voices.isEmpty() && fx.isEmpty()).also { if (it) alive = false } }
                if (done) break
            }
        }
        try { tap?.close() } catch (_: Throwable) {}
        try { t.stop() } catch (_: Throwable) {}
        try { t.release() } catch (_: Throwable) {}
        // stop() may already have cleared track or a new thread may have set it.
        if (track === t) track = null
    }
}
