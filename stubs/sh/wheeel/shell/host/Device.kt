// Stand-in for the devices and the user answering the app, for `device ...` lines of a calls file:
// the installed speech engines and other apps, the user's grant to install apps, the speech
// recognizer's callbacks, the text-to-speech engine's init and what it spoke, the microphone's PCM,
// the media players, the sign-in page's redirect and a web page's own navigations. It drives
// Robolectric's shadows (ShadowPackageManager, ShadowSpeechRecognizer, ShadowTextToSpeech,
// ShadowAudioRecord, ShadowMediaPlayer, ShadowWebView).
package sh.wheeel.shell.host

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioRecord
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

object Device {
    private val pm get() = shadowOf(RuntimeEnvironment.getApplication().packageManager)

    /** Runs one `device <what> [args]` line; returns a line to print, or null. */
    fun answer(host: Host, line: String): String? {
        val what = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        when (what) {
            // A speech recognizer and a text-to-speech engine, which speaks every language, are installed.
            "voice" -> {
                java.util.Locale.getAvailableLocales().forEach(ShadowTextToSpeech::addLanguageAvailability)
                for ((name, action) in listOf("Recognizer" to RecognitionService.SERVICE_INTERFACE, "Tts" to TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)) {
                    val c = ComponentName("com.example.speech", "com.example.speech.$name")
                    pm.addServiceIfNotPresent(c)
                    pm.addIntentFilterForService(c, IntentFilter(action))
                }
            }
            // The user allows this app to install apps.
            "installs" -> pm.setCanRequestPackageInstalls(true)
            // `app <package> <label>`: another app is installed, with a launcher screen of that label.
            "app" -> {
                val pkg = arg.substringBefore(' ')
                pm.installPackage(PackageInfo().apply {
                    packageName = pkg
                    applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = arg.substringAfter(' '); sourceDir = "/data/app/$pkg/base.apk" }
                })
                val main = ComponentName(pkg, "$pkg.Main")
                pm.addActivityIfNotPresent(main)
                pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
            "hear" -> hear(arg)
            // The newest engine finishes its init, once: `tts` succeeds, `tts fail` fails.
            "tts" -> {
                val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
                if (engine != null && engine !in host.engines) {
                    host.engines += engine
                    shadowOf(engine).onInitListener.onInit(if (arg == "fail") TextToSpeech.ERROR else TextToSpeech.SUCCESS)
                }
            }
            // What the engines were given to speak, and the language of the newest.
            "spoken" -> return JSONObject().put("spoken", JSONArray(host.engines.flatMap { shadowOf(it).spokenTextList }))
                .put("language", host.engines.lastOrNull()?.let { shadowOf(it).currentLanguage?.toLanguageTag() } ?: JSONObject.NULL).toString()
            // Each media player made, its state and its left volume.
            "players" -> return JSONObject().put("players", JSONArray(host.players.map {
                JSONObject().put("state", shadowOf(it).state.name).put("volume", shadowOf(it).leftVolume.toDouble())
            })).toString()
            "mic" -> mic(arg.toInt())
            // Real time passes, for the devices that run in it (the microphone).
            "sleep" -> Thread.sleep(arg.toLong())
            // The sign-in service's token endpoint listens on 127.0.0.1:<port>.
            "tokens" -> TokenEndpoint(arg.toInt())
            // Answered once the sign-in page shows, so the line may come before the call that waits.
            "signin" -> Handler(Looper.getMainLooper()).post { signin(arg) }
            // The last mounted web view's page navigates (`web METHOD url`), or not (`web`); prints
            // what the view shows.
            "web" -> {
                val wv = host.mounted.last { it is WebView } as WebView
                val page = shadowOf(wv)
                val refused = if (arg.isEmpty()) page.lastLoadDataWithBaseURL != null
                    else navigate(wv, arg.substringAfter(' '), arg.substringBefore(' '))
                return if (refused) JSONObject().put("refused", page.lastLoadDataWithBaseURL.data.substringAfter("<p>").substringBefore("</p>")).toString()
                    else JSONObject().put("loaded", page.lastLoadedUrl).put("headers", JSONObject(page.lastAdditionalHttpHeaders ?: emptyMap<String, String>())).toString()
            }
            else -> throw IllegalArgumentException("no device answer $what")
        }
        return null
    }

    /** The recognizer hears: `ready`, `begin`, `level <dB>`, `partial <text>`, `final <text>`, `end` or `error <code>`. */
    private fun hear(s: String) {
        // The shadow triggers most callbacks but not onBeginningOfSpeech, so the listener it keeps is
        // called directly.
        val shadow = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val l = ReflectionHelpers.getField<RecognitionListener>(ReflectionHelpers.callInstanceMethod<Any>(shadow, "getState"), "recognitionListener")
        val arg = s.substringAfter(' ', "")
        val words = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(arg)) }
        when (s.substringBefore(' ')) {
            "ready" -> l.onReadyForSpeech(Bundle())
            "begin" -> l.onBeginningOfSpeech()
            "level" -> l.onRmsChanged(arg.toFloat())
            "partial" -> l.onPartialResults(words)
            "final" -> l.onResults(words)
            "end" -> l.onEndOfSpeech()
            "error" -> l.onError(arg.toInt())
        }
    }

    /**
     * The user allows recording, and the microphone hears 300 ms of room tone, then a voice (a loud
     * 440 Hz tone) for [voiceMs], then nothing (zero samples), at the pace of real time.
     */
    fun mic(voiceMs: Int) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val served = HashMap<AudioRecord, Long>()
        ShadowAudioRecord.setSourceProvider { rec ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                    val rate = rec.sampleRate
                    Thread.sleep(size * 1000L / (rate * 2))
                    var at = synchronized(served) { served[rec] ?: 0L }
                    for (i in off until off + size - 1 step 2) {
                        val ms = at * 1000 / rate
                        val v = when {
                            ms < 300 -> (at % 7 - 3).toInt()
                            ms < 300 + voiceMs -> (8000 * sin(2 * Math.PI * 440 * at / rate)).toInt()
                            else -> 0
                        }
                        b[i] = v.toByte(); b[i + 1] = (v shr 8).toByte()
                        at++
                    }
                    synchronized(served) { served[rec] = at }
                    return size / 2 * 2
                }
            }
        }
    }

    /** The sign-in page answers: `back` cancels it, else it redirects with [query] (and its state). */
    private fun signin(query: String) {
        val d = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return
        if (query == "back") return d.onBackPressed()
        val wv = d.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val asked = Uri.parse(shadowOf(wv).lastLoadedUrl)
        // `allow`: the user approves, and the service issues a code for the page's challenge.
        val answer = if (query != "allow") query else "code=" +
            TokenEndpoint.authorize(asked.getQueryParameter("code_challenge")!!, asked.getQueryParameter("redirect_uri")!!)
        val q = if ("state=" in answer) answer else "$answer&state=${asked.getQueryParameter("state")}"
        navigate(wv, "${asked.getQueryParameter("redirect_uri")}?$q", "GET")
    }

    /** A main-frame navigation the page starts; returns true when the WebViewClient refuses it. */
    private fun navigate(wv: WebView, url: String, method: String): Boolean {
        val req = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = method
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        if (shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, req)) return true
        wv.loadUrl(url)
        return false
    }
}
