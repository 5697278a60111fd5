package com.dorratec.rnchimeera

import kotlin.collections.ArrayDeque
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Streams 20 ms PCM frames through a voice-activity gate and cuts the
 * utterance into ordered segments at quiet pauses.
 * Pure Kotlin, no backend.
 */
class VoiceSegmenter(
    private val pauseMs: Int = 400,
    private val maxSegmentMs: Int = 6000,
    /** Trailing silence that ends a confirmed utterance. <= 0 disables. */
    private val silenceMs: Int = 1200,
    /** Absolute recording cap. */
    private val maxMs: Int = 180_000,
    /** Give up if no speech at all after this long. <= 0 disables. */
    private val noSpeechMs: Int = 8000
) {
    companion object {
        const val SAMPLE_RATE = 16_000
        const val FRAME_MS = 20
        const val FRAME_SAMPLES = SAMPLE_RATE * FRAME_MS / 1000 // 320

        const val CALIBRATION_FRAMES = 10 // 200 ms of leading room tone
        const val ONSET_DB = 8.0       // dB above floor -> onset
        const val OFFSET_DB = 6.0      // below floor + this counts as quiet
        const val MIN_SPEECH_DB = -50.0 // ignore onsets softer than this
        const val ONSET_FRAMES = 3     // require sustained energy to declare speech
        const val CONFIRM_SPEECH_MS = 200 // speech confirmed after this much loud audio
        const val PREROLL_FRAMES = 15  // 300 ms kept before an utterance
        const val MIN_SEGMENT_SPEECH_MS = 250 // clip shorter than this is a click
        const val FIRST_SEGMENT_MAX_MS = 3000
        const val START_PREROLL_FRAMES = 75 // 1.5 s of pre-roll kept before the first speech
        const val BLIP_FORGET_MS = 1000 // unconfirmed speech is forgotten after this much quiet
        // First-order DC blocker pole.
        const val DC_POLE = 0.985

        /** RMS level in dBFS for PCM16 samples. */
        fun frameDb(frame: ShortArray, n: Int = frame.size): Double {
            if (n <= 0) return -90.0
            var sum = 0.0
            for (i in 0 until n) sum += frame[i].toDouble() * frame[i]
            val rms = sqrt(sum / n)
            if (rms < 1.0) return -90.0
            // Full scale (rms 32768) gives 0 dB. Any level below -90 dB is clamped to -90.
            return max(-90.0, 20.0 * log10(rms / 32768.0))
        }
    }

    sealed class Event {
        data class Segment(
            val index: Int,
            val pcm: ShortArray,
            val startMs: Long,
            val endMs: Long
        ) : Event()

        /** Speech confirmed. Emitted once. */
        object SpeechStart : Event()

        /** Recording ended, e.g. "endpoint" (silence), "max", "silence". */
        data class End(val reason: String) : Event()
    }

    private var frames = 0L
    private var floor = Double.NaN
    private var loudRun = 0
    private var speaking = false
    private var heardSpeech = false
    private var confirmed = false
    private var speechFrames = 0
    /** Frames since the first onset, including pre-roll; see utterancePcm(). */
    private val utterance = ArrayList<ShortArray>()
    private var dcIn = 0.0
    private var dcOut = 0.0

    private val preroll = ArrayDeque<ShortArray>()
    private val seg = ArrayList<ShortArray>()
    /** Per-frame dB parallel to seg, used to find the quietest split point. */
    private val segDb = ArrayList<Double>()
    private var inSegment = false
    private var segIndex = 0
    private var segStartFrame = 0L
    private var lastSpeechFrame = -1L

    private var segSpeechFrames = 0
    /** Pushed forward when a pause cut is deferred for a segment with too little speech. */
    private var pauseArm = -1L

    /** Level of the last frame in dBFS. */
    var lastDb = -90.0
        private set

    val elapsedMs: Long get() = frames * FRAME_MS

    /** Noise floor in dBFS; NaN until the first frame. */
    val noiseFloorDb: Double get() = floor

    val hasSpeech: Boolean get() = confirmed

    /**
     * Remove DC and low-frequency rumble with a running one-pole high-pass.
     */
    private fun dcBlock(frame: ShortArray): ShortArray {
        val out = ShortArray(frame.size)
        // Seeding the previous input with the first sample keeps the filter from passing the
        // stream's DC offset through as a large step on the opening frame.
        if (frames == 0L && frame.isNotEmpty()) dcIn = frame[0].toDouble()
        for (i in frame.indices) {
            val x = frame[i].toDouble()
            // One-pole high-pass y = x - x_prev + 0.985 * y_prev. dcIn and dcOut carry across
            // calls, so frames must be pushed in stream order.
            val y = x - dcIn + DC_POLE * dcOut
            dcIn = x
            dcOut = y
            out[i] = y.coerceIn(-32768.0, 32767.0).toInt().toShort()
        }
        return out
    }

    /** Process one ~20 ms frame. */
    fun push(raw: ShortArray): List<Event> {
        // After finish() sets ended, further frames are ignored.
        if (ended) return emptyList()
        val events = ArrayList<Event>(1)
        val frame = dcBlock(raw)

        val db = frameDb(frame)
        lastDb = db
        val calibrating = frames < CALIBRATION_FRAMES
        if (floor.isNaN()) floor = db

        // Average the floor over the calibration frames, then drop instantly to
        // quieter frames and drift slowly toward non-speech frames.
        if (calibrating) floor = if (frames == 0L) db else (floor * frames + db) / (frames + 1)
        // No frame counts as loud during calibration, so the earliest possible onset is after
        // frame 10.
        val loud = !calibrating && db > floor + ONSET_DB && db > MIN_SPEECH_DB
        val quiet = db < floor + OFFSET_DB || db <= MIN_SPEECH_DB
        if (!calibrating) {
            // The floor falls at once to any quieter frame but rises only 5% per quiet frame.
            if (db < floor) floor = db
            else if (!speaking && !loud) floor = 0.95 * floor + 0.05 * db
        }

        loudRun = if (loud) loudRun + 1 else 0
        // Before the first onset, the confirmation count only grows over
        // consecutive loud frames.
        if (!heardSpeech && !loud) speechFrames = 0
        var startedUtterance = false
        if (!speaking && loudRun >= ONSET_FRAMES) {
            speaking = true
            startedUtterance = !heardSpeech
            heardSpeech = true
            // The utterance takes pre-roll only on the first onset. Later onsets are already
            // covered, because every frame after heardSpeech is appended.
            if (startedUtterance) utterance.addAll(preroll)
            if (!inSegment) {
                inSegment = true
                // The current frame is not yet counted in frames, so the segment starts where the
                // pre-roll starts. Example: frames = 100 with 15 pre-roll frames gives start frame
                // 85, i.e. 1700 ms.
                segStartFrame = frames - preroll.size
                seg.addAll(preroll)
                // Pre-roll frames get -90 dB placeholders so segDb stays index-aligned with seg.
                // They also rank as silent in the quietest-split search.
                for (i in preroll.indices) segDb.add(-90.0)
            }
            preroll.clear()
        } else if (speaking && quiet) {
            speaking = false
        }

        // Speaking or loud frames move the endpoint clock and count toward
        // confirmation.
        if (speaking || loud) {
            lastSpeechFrame = frames
            speechFrames += 1
            if (!confirmed && speechFrames * FRAME_MS >= CONFIRM_SPEECH_MS) {
                confirmed = true
                events.add(Event.SpeechStart)
            }
        }
        if (heardSpeech) utterance.add(frame)

        if (inSegment) {
            seg.add(frame)
            segDb.add(db)
            if (speaking || loud) segSpeechFrames++
        } else {
            preroll.addLast(frame)
            // Before any onset and within the first 75 frames, up to 1.5 s of lead-in is kept.
            // Afterwards it is trimmed to 300 ms.
            val cap = if (heardSpeech || frames >= START_PREROLL_FRAMES) PREROLL_FRAMES
                      else START_PREROLL_FRAMES
            while (preroll.size > cap) preroll.removeFirst()
        }

        frames++
        if (inSegment) {
            // frames was already incremented, so frames - 1 is the frame just processed. Example:
            // last speech at frame 50 and frames = 71 gives 20 quiet frames, i.e. 400 ms.
            val silentMs = (frames - 1 - maxOf(lastSpeechFrame, pauseArm)) * FRAME_MS
            val segMs = seg.size * FRAME_MS
            // The longer a segment runs, the shorter the quiet hold a cut
            // needs.
            val pauseGate = when {
                // With pauseMs = 400, a 4.5 s segment cuts after 120 ms of quiet and a 2.5 s one
                // after 200 ms.
                segMs >= 4000 -> minOf(pauseMs, 120)
                segMs >= 2000 -> minOf(pauseMs, 200)
                else -> pauseMs
            }
            if (silentMs >= pauseGate && !speaking) {
                if (segSpeechFrames * FRAME_MS >= MIN_SEGMENT_SPEECH_MS) {
                    events.add(cut(seg.size))
                } else {
                    holdShort()
                }
            } else if (segMs >= (if (segIndex == 0) minOf(maxSegmentMs, FIRST_SEGMENT_MAX_MS) else maxSegmentMs)) {
                // No pause found: cut at the quietest frame in the last 50 frames.
                val from = maxOf(0, seg.size - 50)
                var split = seg.size
                var quietest = Double.MAX_VALUE
                for (i in from until seg.size) {
                    // Strict < keeps the earliest frame on ties. i + 1 leaves the quietest frame
                    // at the end of the emitted prefix.
                    if (segDb[i] < quietest) { quietest = segDb[i]; split = i + 1 }
                }
                events.add(cut(split))
            }
        }

        // End the session on the cap, on no speech, or on trailing silence
        // after confirmed speech.
        val sinceSpeech = if (lastSpeechFrame < 0) elapsedMs
                          else (frames - 1 - lastSpeechFrame) * FRAME_MS
        // Only the first matching branch runs, so the recording cap wins over the silence rules.
        when {
            elapsedMs >= maxMs -> events.addAll(finish("max"))
            !confirmed && noSpeechMs > 0 && elapsedMs >= noSpeechMs -> events.addAll(finish("silence"))
            confirmed && silenceMs > 0 && sinceSpeech >= silenceMs -> events.addAll(finish("endpoint"))
            // Unconfirmed speech followed by quiet is dropped as a blip.
            heardSpeech && !confirmed && sinceSpeech >= BLIP_FORGET_MS -> resetBlip()
        }

        return events
    }

    /** Discard unconfirmed speech. */
    private fun resetBlip() {
        heardSpeech = false
        speechFrames = 0
        utterance.clear()
        seg.clear()
        segDb.clear()
        inSegment = false
        segSpeechFrames = 0
        // speaking and the floor are left as they are. Only the segment and confirmation state are
        // dropped.
        pauseArm = -1
    }

    private fun holdShort() {
        // Defer the pause cut until a new pause follows this frame.
        pauseArm = frames - 1
    }

    private fun cut(at: Int): Event.Segment {
        val prefix = concat(seg.subList(0, at))
        val head = segStartFrame
        val tail = ArrayList(seg.subList(at, seg.size))
        val tailDb = ArrayList(segDb.subList(at, segDb.size))
        seg.clear()
        segDb.clear()
        val event = Event.Segment(segIndex++, prefix, head * FRAME_MS, (head + at) * FRAME_MS)
        // The tail stays open as the next segment while speech continues or while it is still
        // shorter than one pause.
        if (speaking || tail.isNotEmpty() && tail.size * FRAME_MS < pauseMs) {
            seg.addAll(tail)
            segDb.addAll(tailDb)
            segStartFrame = head + at
            // The tail's speech count is rebuilt from stored dB against the current floor, not
            // from the original loud flags.
            segSpeechFrames = tailDb.count { it > floor + ONSET_DB && it > MIN_SPEECH_DB }
        } else {
            // Otherwise close the segment and keep the tail's last frames as pre-roll.
            inSegment = false
            segSpeechFrames = 0
            preroll.clear()
            tail.takeLast(PREROLL_FRAMES).forEach { preroll.addLast(it) }
        }
        return event
    }

    /** Stop; flushes the trailing segment if it holds enough speech. */
    fun finish(reason: String): List<Event> {
        if (ended) return emptyList()
        ended = true
        val events = ArrayList<Event>(2)
        // 150 ms of speech means at least 8 frames, since 7 frames are only 140 ms. This is looser
        // than the 250 ms gate used for pause cuts.
        if (inSegment && seg.isNotEmpty() && segSpeechFrames * FRAME_MS >= 150) {
            events.add(cut(seg.size))
        }
        events.add(Event.End(reason))
        return events
    }

    /** All frames since the first onset as mono PCM16. */
    fun utterancePcm(): ShortArray = concat(utterance)

    private var ended = false

    private fun concat(pieces: List<ShortArray>): ShortArray {
        var n = 0
        for (p in pieces) n += p.size
        val out = ShortArray(n)
        var off = 0
        for (p in pieces) {
            System.arraycopy(p, 0, out, off, p.size)
            off += p.size
        }
        return out
    }
}
