/*
 * Exercises WheeelVoice through the Host on Robolectric's speech recognizer and TextToSpeech
 * shadows. device hear and device tts lines feed the recognizer and engine callbacks, and heard
 * flattens the emitted events so each test can compare the whole sequence at once.
 */
package sh.wheeel.shell

import android.speech.RecognizerIntent
import com.facebook.react.bridge.ReadableMap
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import sh.wheeel.shell.host.Host

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val host = Host()

    /** The WheeelVoice events so far, each as "type detail". */
    private fun heard() = host.events.map { e ->
        val d = e.getJSONObject("data")
        // Appends whichever of text, code, db and id the event has, in that order, so events come
        // out as strings such as level 4.5 or speakStart w1.
        listOf("text", "code", "db", "id").fold(d.getString("type")) { s, k -> if (d.has(k)) "$s ${d.get(k)}" else s }
    }

    @Test
    fun listenReportsWhatTheRecognizerHears() {
        // device voice makes recognition and speech both available.
        host.line("device voice")
        assertEquals(mapOf("listen" to true, "speak" to true), (host.call("WheeelVoice", "available").value as ReadableMap).toHashMap())
        host.call("WheeelVoice", "listenFor", JSONArray(listOf("en-US", "Anna\n Bo \n\n")))
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        val intent = shadowOf(first).lastRecognizerIntent
        assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // The biasing list comes from the names text split on newlines and trimmed, with empty
        // lines dropped.
        assertEquals(listOf("Anna", "Bo"), intent.getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS))
        for (l in listOf("ready", "begin", "level 4.5", "partial  ", "partial hel", "end")) host.line("device hear $l")
        host.call("WheeelVoice", "stopListening")
        for (l in listOf("final hello Anna", "error 7", "error 2")) host.line("device hear $l")
        // The blank partial is not reported, and results arriving after stopListening still are.
        // Recognizer error numbers 7 and 2 become the names no_match and network.
        assertEquals(listOf("ready", "begin", "level 4.5", "partial hel", "end", "final hello Anna", "error no_match", "error network"), heard())
        host.call("WheeelVoice", "cancel")
        // cancel destroys the recognizer; the next listen makes a new one, which receives later
        // results.
        assertTrue(shadowOf(first).isDestroyed)
        host.call("WheeelVoice", "listen", JSONArray(listOf("")))
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        host.line("device hear final again")
        assertEquals("final again", heard().last())
    }

    @Test
    fun speakWaitsForTheEngineThenReportsEachUtterance() {
        host.call("WheeelVoice", "speak", JSONArray(listOf("Hello", "en-US")))
        host.call("WheeelVoice", "speak", JSONArray(listOf("World", "")))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Speech requested before the engine's init completes is held, not spoken.
        assertEquals(listOf<String>(), tts.spokenTextList)
        host.line("device tts")
        host.call("WheeelVoice", "speak", JSONArray(listOf("Again", "")))
        assertEquals(listOf("Hello", "World", "Again"), tts.spokenTextList)
        // Utterances get the ids w1, w2 and w3 in call order, and held ones are spoken as soon as
        // init completes.
        assertEquals(listOf("speakStart w1", "speakStart w2", "speakDone w1", "speakDone w2", "speakStart w3", "speakDone w3"), heard())
        host.call("WheeelVoice", "stopSpeaking")
        assertTrue(tts.isStopped)
        // An engine that fails its init drops what waited for it.
        val other = Host()
        other.call("WheeelVoice", "speak", JSONArray(listOf("Lost", "")))
        other.line("device tts fail")
        // The failed init yields one speakError event, and nothing is spoken.
        assertEquals("speakError", other.events.single().getJSONObject("data").getString("type"))
        assertEquals(listOf<String>(), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
        // A speak after the failed init gets a new engine.
        other.call("WheeelVoice", "speak", JSONArray(listOf("Found", "")))
        other.line("device tts")
        // Only the text requested after the failure reaches the new engine.
        assertEquals(listOf("Found"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
    }
}
