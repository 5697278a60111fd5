package com.dorratec.rnchimeera

import com.dorratec.rnchimeera.VoiceSegmenter.Event
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Test

class VoiceSegmenterTest {
    @Test
    fun quietThenSpeechThenQuietGiveSpeechStartOneSegmentAndTheEndpoint() {
        val seg = VoiceSegmenter()
        // 20 ms frames: 0.5 s of quiet, 1 s of a loud 440 Hz tone, 1.4 s of quiet.
        val events = (0 until 145).flatMap { f ->
            val amp = if (f in 25 until 75) 8000.0 else 0.0
            seg.push(ShortArray(VoiceSegmenter.FRAME_SAMPLES) { i -> (amp * sin(2 * Math.PI * 440 * (f * 320 + i) / 16000)).toInt().toShort() })
        }
        // The segment keeps its lead-in from 0 ms and ends after a 400 ms pause past the DC blocker's
        // 20 ms tail; 1.2 s of quiet after speech is the endpoint.
        assertEquals(listOf("SpeechStart", "Segment 0 0..1920", "End endpoint"), events.map {
            when (it) {
                is Event.Segment -> "Segment ${it.index} ${it.startMs}..${it.endMs}"
                is Event.End -> "End ${it.reason}"
                else -> "SpeechStart"
            }
        })
    }
}
