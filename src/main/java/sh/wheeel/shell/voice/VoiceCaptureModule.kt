/*
 * Captures 16-bit mono microphone audio on a background thread. Each read is sent to JS as a
 * base64 "chunk" event with a level and a sequence number, and the same bytes are appended to a
 * WAV file in the cache "voice" folder. start() opens the recorder and the file under the module
 * lock, then spawns pump(). pump() reads until the session is stopped, silent, silenced or capped,
 * then releases the recorder and calls finish() to write the header or delete the file. stop() and
 * cancel() go through end(), which flags the session, unblocks and joins the thread, then returns
 * or deletes the clip.
 */
package sh.wheeel.shell.voice

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

// Native microphone capture. Opens an AudioRecord directly and (a) streams PCM
// to JS as base64 chunks, and (b) writes a WAV file to the cache dir, returning
// its path on stop.
class VoiceCaptureModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    /**
     * The live session; start sets it under the lock, and end() or a self-ending pump() clears it.
     */
    @Volatile private var current: Session? = null
    // A finished clip left by a session that ended on its own, handed out by
    // the next `stop()` instead of through `end`.
    @Volatile private var leftover: Clip? = null

    /**
     * start deletes every file in this folder before each new session.
     */
    private val dir: java.io.File get() = java.io.File(ctx.cacheDir, "voice")

    /**
     * Events go out on "WheeelVoiceAudio" with a "type" field; delivery failures are swallowed so
     * they cannot break the capture thread.
     */
    private fun emit(type: String, fill: (WritableMap) -> Unit = {}) {
        val m = Arguments.createMap()
        m.putString("type", type)
        fill(m)
        try {
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("WheeelVoiceAudio", m)
        } catch (_: Throwable) {}
    }

    private fun err(code: String) = emit("error") { it.putString("code", code) }

    // ---- public API (called from JS) ----

    @ReactMethod
    fun start(sampleRate: Int, promise: Promise) {
        // This unlocked check reclaims a session whose thread has already ended, via end(DROP),
        // which deletes its clip; end() takes the lock itself.
        if (current != null) {
            val cur = current
            if (cur != null && !cur.running) {
                // The previous session already stopped on its own — reclaim it now.
                end(End.DROP)
            }
        }
        synchronized(this) {
            val cur = current
            // A second start while recording resolves true without opening another recorder.
            if (cur != null && cur.running) { promise.resolve(true); return }
            dropLeftover() // discard any prior unclaimed clip before a fresh session
            try { dir.mkdirs(); dir.listFiles()?.forEach { it.delete() } } catch (_: Throwable) {}

            // Out-of-range rates fall back, e.g. 44100 is kept and 96000 becomes 16000.
            val rate = if (sampleRate in 8000..48000) sampleRate else 16000
            val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) { err("permission"); promise.resolve(false); return }

            // Stream in ~200ms chunks.
            val chunk = rate * 2 / 5

            val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (minBuf <= 0) { err("audio"); promise.resolve(false); return }

            // chunk is rate*2/5 bytes, so at 16000 Hz it is 6400 bytes (3200 samples); the buffer
            // is at least four chunks, 25600 bytes.
            val rec: AudioRecord = try {
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    rate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minBuf, chunk * 4),
                )
            } catch (e: SecurityException) {
                err("permission"); promise.resolve(false); return
            } catch (e: Throwable) {
                err("busy"); promise.resolve(false); return
            }

            // Construction can return without throwing yet be unusable, so the state is checked
            // and the recorder released on failure.
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                rec.release(); err("busy"); promise.resolve(false); return
            }
            try { rec.startRecording() } catch (e: Throwable) {
                rec.release(); err("busy"); promise.resolve(false); return
            }
            // Confirm recording actually started before going on to pump().
            if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                rec.release(); err("busy"); promise.resolve(false); return
            }

            val file = java.io.File(dir, "clip-${System.currentTimeMillis()}.wav")
            val raf = try {
                // The 44 zero bytes hold the header's place; finish() seeks back and overwrites
                // them once the data length is known.
                RandomAccessFile(file, "rw").apply { setLength(0); write(ByteArray(44)) } // reserve WAV header
            } catch (e: Throwable) {
                // Recording has already started here, so it is stopped before release.
                try { rec.stop() } catch (_: Throwable) {}
                rec.release(); err("audio"); promise.resolve(false); return
            }

            val s = Session(rec, file, raf, rate)
            // Published before the thread starts so end() can always find and stop it.
            current = s
            s.thread = Thread({ pump(s, chunk) }, "wheeel-voice-capture").apply { start() }
            promise.resolve(true)
        }
    }

    private fun pump(s: Session, chunk: Int) {
        val buf = ByteArray(chunk)
        var total = 0L
        // 16-bit mono is rate*2 bytes per second, so at 16000 Hz the cap is 5,760,000 bytes.
        val maxBytes = s.rate * 2L * 180 // ~180s safety cap
        // At 16000 Hz this is 38400 bytes, i.e. six 200 ms chunks.
        val silenceBytes = s.rate * 2L * 6 / 5 // ~1.2s without a non-zero sample ends the session
        var lastSoundAt = 0L // `total` after the last chunk that held a non-zero sample
        var emptyReads = 0
        var heard = false
        var emitErr: String? = null
        var seq = 0

        try {
            while (true) {
                val n = s.rec.read(buf, 0, chunk)
                // When end() stops the recorder, read returns at most zero with running already
                // false, so the loop exits without an error.
                if (n <= 0) {
                    if (!s.running) break
                    // Retry empty reads briefly; a negative result is an error right away.
                    if (n == 0 && ++emptyReads <= 50) { Thread.sleep(20); continue }
                    // Reached after 50 consecutive empty reads of 20 ms each, or at once on a
                    // negative result.
                    emitErr = "audio"
                    break
                }
                // Every chunk is written, including trailing silence that finish() may later cut
                // off.
                s.raf.write(buf, 0, n)
                total += n

                var sum = 0.0
                var nonZero = false
                var i = 0
                while (i + 1 < n) {
                    // Little-endian: the low byte is masked and the high byte carries the sign,
                    // e.g. bytes 0x00, 0x80 give -32768.
                    val v = ((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xff)).toShort()
                    if (v.toInt() != 0) nonZero = true
                    val d = v.toDouble()
                    sum += d * d
                    i += 2
                }
                if (nonZero) { lastSoundAt = total; heard = true }
                // RMS over n/2 samples scaled to full range; a constant amplitude of 16384 gives
                // 0.5.
                val lvl = if (n >= 2) (sqrt(sum / (n / 2)) / 32768.0).coerceIn(0.0, 1.0) else 0.0

                val b64 = Base64.encodeToString(buf, 0, n, Base64.NO_WRAP)
                seq++
                emit("chunk") { it.putString("b64", b64); it.putDouble("level", lvl); it.putInt("seq", seq) }

                // Checked after emit so the last chunk read still reaches JS.
                if (!s.running) break

                // Throttled check whether the system has silenced this client.
                var clientSilenced = false
                // Only on API 29+, and only every fifth chunk, about once a second.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && seq % 5 == 0) {
                    clientSilenced = try {
                        s.rec.activeRecordingConfiguration?.isClientSilenced ?: false
                    } catch (_: Throwable) { false }
                }

                // Silence means samples exactly zero, not low level. heard decides whether the
                // clip is kept or dropped.
                if (clientSilenced || total - lastSoundAt >= silenceBytes) {
                    emitErr = "busy"
                    s.end = if (heard) End.KEEP else End.DROP
                    break
                }
                if (total >= maxBytes) { emitErr = "cap"; break }
                // Reset only after a full chunk has passed every check.
                emptyReads = 0
            }
        } catch (e: Throwable) {
            // An exception after end() has cleared running is not reported.
            emitErr = if (s.running) "audio" else null
        }

        s.running = false
        try { s.rec.stop() } catch (_: Throwable) {}
        try { s.rec.release() } catch (_: Throwable) {}

        // After a "busy" stop that is kept, the clip ends at the last chunk with sound.
        val clip = finish(s, if (emitErr == "busy" && s.end == End.KEEP) lastSoundAt else total)
        // Stored on the session so end() can read it after its join.
        s.clip = clip
        // Only if end() has not already taken the session, and only when the loop ended with a
        // code, is the clip parked for the next stop().
        synchronized(this) { if (current === s) { current = null; if (emitErr != null) leftover = clip } }

        // The cap event carries the clip details when the clip was written.
        if (emitErr == "cap") {
            emit("cap") {
                if (clip != null) {
                    it.putString("path", clip.path); it.putDouble("ms", clip.ms.toDouble()); it.putDouble("bytes", clip.bytes.toDouble())
                }
            }
        } else if (emitErr != null) {
            err(emitErr)
        }
    }

    // Finalize the WAV (or discard partial audio) and report the result. Called
    // on the recording thread after the loop + release, so file writes are safe.
    private fun finish(s: Session, total: Long): Clip? {
        try {
            // A dropped session or zero data deletes the file and yields no clip.
            if (s.end == End.DROP || total <= 0) {
                s.raf.close(); s.file.delete(); return null
            }
            // Truncation cuts data past the chosen length, e.g. trailing zero chunks after
            // lastSoundAt.
            s.raf.setLength(44 + total)
            s.raf.seek(0)
            s.raf.write(wavHeader(total, s.rate))
            s.raf.close()
            // 64000 data bytes at 16000 Hz give 2000 ms.
            val ms = (total * 1000) / (s.rate * 2L)
            return Clip(s.file.absolutePath, ms, 44 + total)
        } catch (e: Throwable) {
            try { s.raf.close() } catch (_: Throwable) {}
            s.file.delete(); return null
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        // Resolves null when there is neither a session clip nor a leftover.
        val clip = end(End.KEEP)
        promise.resolve(clip?.toMap())
    }

    /**
     * Deletes both the current session's clip and any leftover.
     */
    @ReactMethod
    fun cancel() { end(End.DROP)?.let { java.io.File(it.path).delete() }; dropLeftover() }

    private fun end(how: End): Clip? {
        // Taking and clearing current under the lock lets pump() tell, via its identity check,
        // that end() owns the session.
        val s = synchronized(this) { current.also { current = null } }
        if (s == null) {
            // Already ended on its own — hand back whatever finish() left.
            val lo = leftover; leftover = null; return lo
        }
        // end is set before running flips so finish() on the capture thread sees DROP.
        s.end = how; s.running = false
        try { s.rec.stop() } catch (_: Throwable) {}   // unblocks the pending read
        // The wait is at most 2 s; if the thread has not finished, s.clip is still null and that
        // is returned.
        try { s.thread?.join(2000) } catch (_: InterruptedException) {}
        if (how == End.DROP) { s.clip?.let { try { java.io.File(it.path).delete() } catch (_: Throwable) {} }; return null }
        return s.clip
    }

    private fun dropLeftover() { leftover?.let { try { java.io.File(it.path).delete() } catch (_: Throwable) {} }; leftover = null }

    /**
     * Module teardown cancels any capture and deletes its audio.
     */
    override fun invalidate() { cancel(); super.invalidate() }

    // NativeEventEmitter compat (required overrides).
    @ReactMethod fun addListener(eventName: String) {}
    /**
     * No-op listener hooks that the JS event emitter expects.
     */
    @ReactMethod fun removeListeners(count: Int) {}

    override fun getName(): String = "WheeelVoiceCapture"

    private enum class End { KEEP, DROP }
    /**
     * Shared between the JS-call thread and the capture thread, hence the volatile flags.
     */
    private class Session(val rec: AudioRecord, val file: java.io.File, val raf: RandomAccessFile, val rate: Int) {
        @Volatile var running = true
        @Volatile var end = End.KEEP
        @Volatile var clip: Clip? = null
        /**
         * Assigned by start() right after construction.
         */
        var thread: Thread? = null
    }
    /**
     * bytes includes the 44-byte header; numbers are passed to JS as doubles.
     */
    private class Clip(val path: String, val ms: Long, val bytes: Long) {
        fun toMap(): WritableMap = Arguments.createMap().also {
            it.putString("path", path); it.putDouble("ms", ms.toDouble()); it.putDouble("bytes", bytes.toDouble())
        }
    }

    companion object {
        /**
         * A standard 44-byte PCM header: format 1, mono, byte rate rate*2, block align 2, 16 bits,
         * RIFF size 36+pcm. The sizes are truncated to Int.
         */
        fun wavHeader(pcm: Long, rate: Int): ByteArray {
            val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            h.put("RIFF".toByteArray()); h.putInt((36 + pcm).toInt()); h.put("WAVE".toByteArray())
            h.put("fmt ".toByteArray()); h.putInt(16); h.putShort(1); h.putShort(1)
            h.putInt(rate); h.putInt(rate * 2); h.putShort(2); h.putShort(16)
            h.put("data".toByteArray()); h.putInt(pcm.toInt())
            return h.array()
        }
    }
}
