/*
 * Bridges Android speech recognition and text-to-speech to React Native JavaScript. The
 * JS-callable methods hop onto the UI thread to drive a recognizer or speech engine that is
 * created lazily. Every outcome returns to JS only as maps emitted on the "WheeelVoice" event
 * channel. Speech requests made before the engine finishes initialising wait in a queue, and the
 * init callback drains it in order. invalidate releases both engines.
 */
package sh.wheeel.shell.voice

import android.content.Intent
import android.media.AudioAttributes
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Locale

/**
 * Voice: ears ([SpeechRecognizer]) and mouth ([TextToSpeech]).
 *
 * Nothing here decides what a word *means*. This module reports events such as
 * `{ type: "partial"|"final"|"level"|"error", ... }` on the "WheeelVoice"
 * channel and does what it is told.
 */
class VoiceModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName() = "WheeelVoice"

  /**
   * Created on the first listen and reused afterwards; cancel and invalidate null it, so the next
   * listen builds a fresh one.
   */
  private var recognizer: SpeechRecognizer? = null
  private var tts: TextToSpeech? = null
  /**
   * Set only in the engine's init callback; it is false both before that callback runs and after a
   * failed init, and speak uses it to decide whether to queue.
   */
  private var ttsReady = false
  /**
   * Text and language pairs waiting for the engine, appended and drained on the UI thread in
   * arrival order.
   */
  private val pending = ArrayList<Pair<String, String>>()
  /**
   * Gives each utterance a unique id such as "w1" or "w2"; the same id comes back in the
   * speakStart, speakDone and speakError events.
   */
  private var seq = 0

  /**
   * Each map carries "type" before anything the fill block adds; emission failures are swallowed
   * so recognizer and speech callbacks never throw.
   */
  private fun emit(type: String, fill: WritableMap.() -> Unit = {}) {
    val m = Arguments.createMap().apply {
      putString("type", type)
      fill(this)
    }
    try {
      ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("WheeelVoice", m)
    } catch (_: Throwable) {
    }
  }

  @ReactMethod
  fun available(promise: Promise) {
    // Counts installed services that answer the TTS service intent; any failure counts as zero, so
    // "speak" reports false.
    val engines = try {
      ctx.packageManager.queryIntentServices(
        android.content.Intent(android.speech.tts.TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0
      ).size
    } catch (_: Throwable) {
      0
    }
    promise.resolve(
      Arguments.createMap().apply {
        putBoolean("listen", SpeechRecognizer.isRecognitionAvailable(ctx))
        putBoolean("speak", engines > 0)
      }
    )
  }

  // --- Ears ---------------------------------------------------------------

  @ReactMethod
  fun listen(lang: String) = listenFor(lang, "")

  /**
   * Start one utterance. `names` is newline-separated strings; on Android 13+
   * they are passed as biasing strings so recognition leans toward those words.
   */
  @ReactMethod
  fun listenFor(lang: String, names: String) {
    // SpeechRecognizer must be used from the main thread; failures here reach JS as an event,
    // because no promise is involved.
    UiThreadUtil.runOnUiThread {
      try {
        var r = recognizer
        if (r == null) {
          r = SpeechRecognizer.createSpeechRecognizer(ctx)
          r.setRecognitionListener(listener)
          recognizer = r
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
          putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
          putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
          putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
          putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.packageName)
          if (lang.isNotBlank()) {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang)
          }
          // How long a silence has to last before the utterance is treated as finished.
          putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L)
          putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1200L)

          // For example, "Anna\n  Bo \n\n" gives ["Anna", "Bo"]; the empty names passed by listen
          // give no words, so no biasing extra is added.
          val words = names
            .split('\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
          if (words.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, ArrayList(words))
          }
        }
        r.startListening(intent)
      } catch (t: Throwable) {
        // A start failure is reported with code "start" and the exception message under "words".
        emit("error") { putString("code", "start"); putString("words", t.message ?: "") }
      }
    }
  }

  @ReactMethod
  fun stopListening() {
    UiThreadUtil.runOnUiThread {
      // Ends capture but keeps the recognizer, so whatever was heard can still arrive through the
      // listener as a final or error event.
      try { recognizer?.stopListening() } catch (_: Throwable) {}
    }
  }

  @ReactMethod
  fun cancel() {
    UiThreadUtil.runOnUiThread {
      try {
        recognizer?.cancel()
        recognizer?.destroy()
      } catch (_: Throwable) {}
      // Cleared even if cancel or destroy threw, so a broken recognizer is never reused.
      recognizer = null
    }
  }

  private var lastLevel = 0L

  private val listener = object : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) = emit("ready")
    override fun onBeginningOfSpeech() = emit("begin")
    override fun onRmsChanged(rmsdB: Float) {
      // Throttled to at most one level event every 100 ms.
      val now = System.currentTimeMillis()
      // lastLevel starts at 0, so the first callback always emits; callbacks at 0, 40 and 120 ms
      // emit at 0 and 120 and drop the one at 40.
      if (now - lastLevel < 100) return
      lastLevel = now
      emit("level") { putDouble("db", rmsdB.toDouble()) }
    }
    override fun onEndOfSpeech() = emit("end")
    override fun onError(error: Int) = emit("error") { putString("code", errorCode(error)) }
    override fun onResults(results: Bundle?) {
      // Only the top hypothesis is read, since at most one result was requested; a missing bundle
      // or list yields empty text, which is still emitted as final.
      val t = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
      emit("final") { putString("text", t) }
    }
    override fun onPartialResults(partial: Bundle?) {
      val t = partial?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
      // Blank partial results are not reported.
      if (t.isNotBlank()) emit("partial") { putString("text", t) }
    }
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEvent(eventType: Int, params: Bundle?) = Unit
  }

  /** Maps recognizer error codes to the names reported to JS. */
  private fun errorCode(e: Int): String = when (e) {
    SpeechRecognizer.ERROR_NO_MATCH -> "no_match"
    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "silence"
    SpeechRecognizer.ERROR_AUDIO -> "audio"
    SpeechRecognizer.ERROR_NETWORK,
    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
    SpeechRecognizer.ERROR_SERVER -> "network"
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "permission"
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "busy"
    else -> "client"
  }

  // --- Mouth --------------------------------------------------------------

  @ReactMethod
  fun speak(text: String, lang: String) {
    UiThreadUtil.runOnUiThread {
      // The first call queues its own request, because the constructor's callback fires later, not
      // before the constructor returns.
      if (tts == null) {
        // Queued until the engine is up.
        pending.add(text to lang)
        tts = TextToSpeech(ctx) { status ->
          ttsReady = status == TextToSpeech.SUCCESS
          // On failure all queued requests are dropped, a speakError with code "engine" is
          // emitted, and the engine is let go, so the next speak makes a new one.
          if (!ttsReady) {
            emit("speakError") { putString("code", "engine") }
            pending.clear()
            tts?.shutdown(); tts = null
            return@TextToSpeech
          }
          // Speak as an assistant voice.
          tts?.setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ASSISTANT)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build()
          )
          tts?.setOnUtteranceProgressListener(progress)
          // Iterates a snapshot copy, so clearing the shared queue before speaking cannot disturb
          // the loop.
          val drained = ArrayList(pending)
          pending.clear()
          for ((t, l) in drained) say(t, l)
        }
        return@runOnUiThread
      }
      // The engine exists, but its init callback has not run yet, so this request waits behind
      // earlier ones.
      if (!ttsReady) {
        pending.add(text to lang)
        return@runOnUiThread
      }
      say(text, lang)
    }
  }

  private fun say(text: String, lang: String) {
    val t = tts ?: return
    if (lang.isNotBlank()) {
      // Expects a BCP 47 tag such as "en-US".
      val loc = Locale.forLanguageTag(lang)
      // Keep the current language when the requested one is unavailable.
      if (t.isLanguageAvailable(loc) >= TextToSpeech.LANG_AVAILABLE) t.language = loc
    }
    // QUEUE_ADD appends after anything already playing instead of interrupting it; the
    // pre-increment makes the first id "w1".
    t.speak(text, TextToSpeech.QUEUE_ADD, null, "w" + (++seq))
  }

  @ReactMethod
  fun stopSpeaking() {
    UiThreadUtil.runOnUiThread {
      try { tts?.stop() } catch (_: Throwable) {}
      // Also drops requests still waiting for init, so they never play.
      pending.clear()
    }
  }

  private val progress = object : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
      emit("speakStart") { putString("id", utteranceId) }
    }
    override fun onDone(utteranceId: String?) {
      // idle is true when the engine reports no further speech, which tells JS the QUEUE_ADD queue
      // has run dry.
      emit("speakDone") { putString("id", utteranceId); putBoolean("idle", tts?.isSpeaking != true) }
    }
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
      emit("speakError") { putString("id", utteranceId) }
    }
    override fun onStop(utteranceId: String?, interrupted: Boolean) {
      // A stopped or interrupted utterance is reported as speakDone with idle forced to true,
      // rather than as an error.
      emit("speakDone") { putString("id", utteranceId); putBoolean("idle", true) }
    }
  }

  /** Release the recognizer and the speech engine when the module goes away. */
  override fun invalidate() {
    // Each release is guarded separately, so a failure in one still lets the other engine be freed
    // and super.invalidate run.
    try { recognizer?.destroy() } catch (_: Throwable) {}
    recognizer = null
    try { tts?.shutdown() } catch (_: Throwable) {}
    tts = null
    super.invalidate()
  }

  /**
   * Empty because events are emitted whether or not anyone subscribes; React Native's JS event
   * emitter calls these when listeners are added or removed.
   */
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}
}
