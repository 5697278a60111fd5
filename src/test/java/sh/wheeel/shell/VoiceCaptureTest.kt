/*
 * Drives WheeelVoiceCapture through the Host with a scripted microphone from Device.mic, watching
 * the events the module emits and the WAV clips it leaves in the cache's voice folder. start asks
 * for 16 kHz capture. Chunks stream as base64 events while it runs, and stop or cancel ends the
 * session.
 */
package sh.wheeel.shell

import android.util.Base64
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.wheeel.shell.host.Device
import sh.wheeel.shell.host.Host

@RunWith(RobolectricTestRunner::class)
class VoiceCaptureTest {
    private val host = Host()
    private val clips = File(host.ctx.cacheDir, "voice")

    private fun start() = host.call("WheeelVoiceCapture", "start", JSONArray("[16000]")).value
    private fun events(type: String) = host.events.map { it.getJSONObject("data") }.filter { it.getString("type") == type }
    /**
     * Polls every 20 ms for up to 10 s without failing; the asserts after it catch any shortfall.
     */
    private fun awaitEvents(type: String, n: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (events(type).size < n && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun startStreamsChunksAndStopGivesTheWavClip() {
        Device.mic(5000)
        assertEquals(true, start())
        awaitEvents("chunk", 2)
        val clip = host.call("WheeelVoiceCapture", "stop").value as ReadableMap
        val chunks = events("chunk")
        // Chunks are numbered 1, 2, 3 and onward with no gaps.
        assertEquals((1..chunks.size).toList(), chunks.map { it.getInt("seq") })
        // At 16 kHz and 2 bytes per sample, 6400 bytes make 200 ms of sound per chunk.
        assertEquals(6400, Base64.decode(chunks[0].getString("b64"), 0).size)
        val wav = File(clip.getString("path")!!).readBytes()
        assertEquals(clip.getDouble("bytes").toInt(), wav.size)
        // After the 44-byte header, every 32 bytes make one millisecond.
        assertEquals((wav.size - 44) / 32, clip.getDouble("ms").toInt())
        assertEquals("RIFF WAVE data", listOf(0, 8, 36).joinToString(" ") { String(wav, it, 4) })
    }

    @Test
    fun aRefusedMicrophoneAndSilenceEndTheSessionAndCancelDropsItsClip() {
        // Before Device.mic has set up a microphone, start refuses with a permission error.
        assertEquals(false, start())
        assertEquals("permission", events("error").single().getString("code"))
        // Room tone and a voice, 800 ms in all, then silence: the session ends itself as busy.
        Device.mic(500)
        assertEquals(true, start())
        awaitEvents("error", 2)
        // The clip ends with the last sound, and stop hands it over.
        val clip = host.call("WheeelVoiceCapture", "stop").value as ReadableMap
        // 800 ms at 32 bytes per ms is 25600 bytes after the header. A second stop finds no clip
        // and answers null.
        assertEquals(listOf(800.0, 44 + 25600.0), listOf(clip.getDouble("ms"), clip.getDouble("bytes")))
        assertNull(host.call("WheeelVoiceCapture", "stop").value)
        // An unclaimed clip is dropped by cancel.
        assertEquals(true, start())
        awaitEvents("error", 3)
        // The ended session leaves its clip in the folder until cancel removes it.
        assertEquals(1, clips.list()!!.size)
        host.call("WheeelVoiceCapture", "cancel")
        assertEquals(0, clips.list()!!.size)
        assertEquals(listOf("permission", "busy", "busy"), events("error").map { it.getString("code") })
    }
}
