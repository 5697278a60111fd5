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

    @Test
    fun lengthCapCutAtTheLastFrameKeepsTheSpeechThatGoesOn() {
        val seg = VoiceSegmenter()
        // 0.5 s of quiet, 4 s of a 500 Hz tone (whole cycles in each frame) that fades a little each
        // frame, so the newest frame is always the quietest, then 1.4 s of quiet.
        val events = (0 until 295).flatMap { f ->
            val amp = if (f in 25 until 225) 8000.0 - 10 * (f - 25) else 0.0
            seg.push(ShortArray(VoiceSegmenter.FRAME_SAMPLES) { i -> (amp * sin(2 * Math.PI * 500 * (f * 320 + i) / 16000)).toInt().toShort() })
        }
        // The first segment is cut at its 3 s cap; the speech after it is the next segment.
        assertEquals(listOf("Segment 0 0..3000", "Segment 1 3000..4920"), events.filterIsInstance<Event.Segment>().map {
            "Segment ${it.index} ${it.startMs}..${it.endMs}"
        })
    }
}
