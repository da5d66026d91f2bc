/*
 * The JavaScript app's part, played by the Expo stand-in, run under Robolectric with the stand-in
 * servers serving a watch page and a Piped answer: it renders NouTubeView in MainActivity's root
 * through NouTubeViewModule's definition, sets the settings prop, calls each module function by
 * name with JavaScript-like values (a view by its tag, numbers, strings, null) and prints the
 * answers and the view's events. MainActivity starts behind the access-code check, from a stored
 * code. Also holds the watch pages, Piped answers and the waiting that the tests share.
 */
package example

import android.os.Looper
import com.garritec.ytubepremium.MainActivity
import expo.modules.kotlin.AppContext
import expo.modules.noutubeview.NouJsInterface
import expo.modules.noutubeview.NouTubeView
import expo.modules.noutubeview.NouTubeViewModule
import kotlinx.coroutines.Deferred
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import standin.StandInServers
import standin.StandInServers.Answer

/** Runs the main looper until done() holds, for at most 15 s of real time. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun <T> Deferred<T>.settle(): T {
    idleUntil { isCompleted }
    return getCompleted()
}

/** Media URLs name their stream: https://media.example/<id>/v720 is the 720p video-only one. */
fun media(id: String, kind: String) = "https://media.example/$id/$kind"

/**
 * A watch page whose player response has progressive formats and video-only formats of the given
 * heights (bitrate = height * 1000), audio tracks given as id to label ("es.4" to "Spanish
 * dubbed", bitrate 128000 each) and links to the related videos.
 */
fun watchPage(id: String, progressive: List<Int>, videoOnly: List<Int>, audio: Map<String, String>, related: List<String> = emptyList()): String {
    fun video(kind: String, height: Int) = JSONObject().put("url", media(id, "$kind$height")).put("mimeType", "video/mp4")
        .put("height", height).put("width", height * 16 / 9).put("bitrate", height * 1000)
    val audioFormats = audio.map { (track, label) ->
        JSONObject().put("url", media(id, "a-$track")).put("mimeType", "audio/mp4").put("averageBitrate", 128_000)
            .put("audioTrack", JSONObject().put("id", track).put("displayName", label))
    }
    val player = JSONObject()
        .put("playabilityStatus", JSONObject().put("status", "OK"))
        .put("videoDetails", JSONObject().put("videoId", id).put("title", "Video $id").put("author", "Canal $id"))
        .put("streamingData", JSONObject()
            .put("formats", JSONArray(progressive.map { video("p", it) }))
            .put("adaptiveFormats", JSONArray(videoOnly.map { video("v", it) } + audioFormats)))
    val links = related.joinToString("") { "<a href=\"/watch?v=$it\"></a>" }
    return "<html><script>var ytInitialPlayerResponse = $player;</script>$links</html>"
}

/** A Piped API answer whose streams carry only quality labels ("720p"), no heights. */
fun pipedAnswer(id: String, progressive: List<Int>, videoOnly: List<Int>, related: String? = null): String {
    fun video(kind: String, height: Int) = JSONObject().put("url", media(id, "piped-$kind$height"))
        .put("quality", "${height}p").put("videoOnly", kind == "v").put("bitrate", height * 1000)
    return JSONObject().put("title", "Piped $id").put("uploader", "Canal $id")
        .put("videoStreams", JSONArray(progressive.map { video("p", it) } + videoOnly.map { video("v", it) }))
        .put("audioStreams", JSONArray().put(JSONObject().put("url", media(id, "piped-a")).put("bitrate", 128_000)))
        .put("relatedStreams", JSONArray().put(JSONObject().put("url", "/watch?v=${related.orEmpty()}")))
        .toString()
}

/** Stores an access code, as a login that the server accepted would have. */
fun storeCode(revalidatedAt: Long = System.currentTimeMillis()) {
    RuntimeEnvironment.getApplication().getSharedPreferences("ytube_prefs", 0).edit()
        .putString("access_code", "stored-code").putLong("last_revalidated_at", revalidatedAt).commit()
}

/**
 * MainActivity started behind the access-code check, from a stored code, with NouTubeView made
 * through the module's definition and rendered in its React root. The device's media stack is
 * Robolectric's: every data source plays for a minute.
 */
fun hostNouTubeView(): Triple<ActivityController<MainActivity>, AppContext, NouTubeView> {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    storeCode()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = AppContext().apply { register(NouTubeViewModule()) }
    val view = host.createView("NouTubeView", controller.get()) as NouTubeView
    controller.get().reactActivityDelegate.rootView.addView(view)
    return Triple(controller, host, view)
}

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() = StandInServers().use { servers ->
        servers.watchPages["exampleVid1"] = watchPage("exampleVid1", listOf(360), listOf(360, 720), mapOf("en.4" to "English original"), listOf("exampleVid2"))
        servers.route("/streams/exampleVid2") { Answer(200, pipedAnswer("exampleVid2", listOf(360), listOf(480, 720))) }
        val (_, host, view) = hostNouTubeView()
        host.eventListener = { source, name, payload -> println("event $name from view ${source.id}: $payload") }
        fun call(name: String, vararg args: Any?) =
            println("$name${args.toList()} -> ${runCatching { host.call("NouTubeView", name, *args).settle() }.getOrElse { "error: ${it.message}" }}")

        host.setProp(view, "settings", mapOf("proxyEnabled" to false, "blockAds" to true))
        call("loadUrl", view.id, "https://m.youtube.com/watch?v=exampleVid1")
        (shadowOf(view.webView).getJavascriptInterface("NouTube") as NouJsInterface).onMessage("{\"type\":\"ready\"}")
        call("openNativePlayer", view.id, "", null, "", false, "exampleVid1", "720p", false)
        call("showNativePlayer", view.id, false)
        call("loadStream", "exampleVid2", "480p", null, true)
        call("openNativePlayer", view.id, "", 7, "Título", null, "exampleVid2", null, null)
        call("openNativePlayer", view.id, "", null, null, null, "exampleVid2", null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
