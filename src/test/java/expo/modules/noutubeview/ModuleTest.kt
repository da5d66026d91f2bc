/*
 * NouTubeViewModule as the JavaScript app drives it through the Expo stand-in, with NouTubeView
 * rendered in MainActivity: loadUrl, the settings prop, the page bridge, openNativePlayer,
 * loadStream and showNativePlayer, and the host's argument checks.
 */
package expo.modules.noutubeview

import android.app.NotificationManager
import android.media.MediaPlayer
import android.net.Uri
import android.util.Rational
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebResourceRequest
import example.hostNouTubeView
import example.idleUntil
import example.media
import example.settle
import example.watchPage
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import standin.StandInServers
import standin.StandInServers.Answer

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    private val servers = StandInServers()
    private val pages = servers.watchPages
    private val hosted = hostNouTubeView()
    /**
     * The second item is the host that dispatches calls and props to the module the way JavaScript
     * would.
     */
    private val host = hosted.second
    private val view = hosted.third
    /**
     * The overlay is the parent of the surface view, so its visibility and height show whether the
     * native player is on screen.
     */
    private val overlay: View = view.findViewWithTag<View>("surface").parent as View
    private val players = CopyOnWriteArrayList<MediaPlayer>()

    init {
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    @After
    fun close() {
        hosted.first.pause().stop().destroy()
        servers.close()
    }

    /**
     * Calls a module function by name and waits for its result, rethrowing any failure.
     */
    private fun call(name: String, vararg args: Any?) = host.call("NouTubeView", name, *args).settle()

    private fun page(id: String) {
        // One 360 page variant, three quality heights that come back as 360, 720 and 1080, and one
        // audio track labelled as the original.
        pages[id] = watchPage(id, listOf(360), listOf(360, 720, 1080), mapOf("en.4" to "English original"))
    }

    @Test
    fun loadUrlLoadsThePageIntoTheWebView() {
        call("loadUrl", view.id, "https://m.youtube.com/watch?v=loadUrl0001")
        assertEquals("https://m.youtube.com/watch?v=loadUrl0001", shadowOf(view.webView).lastLoadedUrl)
    }

    /**
     * Calls the WebViewClient directly with a minimal GET request; a non-null answer means the
     * client served the request itself, and null lets the WebView load it normally.
     */
    private fun intercept(url: String) = shadowOf(view.webView).webViewClient.shouldInterceptRequest(view.webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun settingsSendResolverRequestsThroughTheProxyAndSwitchAdBlocking() {
        // Loopback listener on a free port that records the first line of each connection and
        // never answers.
        val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val requestLines = CopyOnWriteArrayList<String>()
        thread(isDaemon = true) { runCatching { while (true) proxy.accept().use { requestLines += it.getInputStream().bufferedReader().readLine() } } }
        val ad = "https://pagead2.googlesyndication.com/pagead/show_ads.js"
        // Before any settings arrive, ad requests are answered by the client.
        assertNotNull(intercept(ad))
        host.setProp(view, "settings", mapOf("proxyEnabled" to true, "proxyHost" to "127.0.0.1", "proxyPort" to "${proxy.localPort}", "blockAds" to false))
        try {
            // The resolve fails because the proxy never replies, yet the recorded CONNECT lines
            // prove both resolver hosts were tried through it.
            assertTrue(runCatching { call("loadStream", "proxied0001", null, null, null) }.isFailure)
            assertTrue(requestLines.toString(), "CONNECT www.youtube.com:443 HTTP/1.1" in requestLines)
            assertTrue(requestLines.toString(), "CONNECT pipedapi.kavin.rocks:443 HTTP/1.1" in requestLines)
            // With the proxy on, no request for this id reached the test servers directly.
            assertTrue(servers.calls.none { "proxied0001" in it.path })
            // blockAds false lets the same ad request load normally.
            assertNull(intercept(ad))
            page("direct00001")
            // Port 99999 is above the TCP limit of 65535; the stream still resolves directly, with
            // source local.
            host.setProp(view, "settings", mapOf("proxyEnabled" to true, "proxyHost" to "127.0.0.1", "proxyPort" to "99999"))
            assertEquals("local", (call("loadStream", "direct00001", null, null, null) as Map<*, *>)["source"])
        } finally {
            // Empty settings leave the proxy and ad settings in place for no later test.
            host.setProp(view, "settings", emptyMap<String, Any>())
            proxy.close()
        }
        assertNotNull(intercept("https://www.youtube.com/api/stats/ads?ver=2"))
        // Ad blocking is back on, while an ordinary watch page is still left to the WebView.
        assertNull(intercept("https://m.youtube.com/watch?v=abc"))
    }

    @Test
    fun pageBridgeReachesEventsNotificationAndPlayer() {
        val events = mutableListOf<Any>()
        host.eventListener = { _, name, payload -> events += name to payload }
        val bridge = shadowOf(view.webView).getJavascriptInterface("NouTube") as NouJsInterface
        thread {
            // Bridge calls come from a non-main thread, and the join plus idle runs what they
            // post.
            bridge.onMessage("{\"type\":\"ready\"}")
            bridge.notify("Título", "Autor", 90, "https://i.example/t.jpg")
            bridge.setPictureInPictureVideo(9, 16)
            bridge.setNativePlayerObscured(true)
        }.join()
        ShadowLooper.idleMainLooper()
        // Of the four calls, only onMessage becomes an event, carrying the raw JSON string as
        // payload.
        assertEquals(listOf("onMessage" to mapOf("payload" to "{\"type\":\"ready\"}")), events)
        val manager = view.context.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals(R.drawable.icon, notification.smallIcon.resId)
        // The notification's tap intent carries the media-controls extra that MainActivity checks
        // on relaunch.
        assertTrue(shadowOf(notification.contentIntent).savedIntent.getBooleanExtra(NouNativePlayerRegistry.EXTRA_OPENED_FROM_MEDIA_CONTROLS, false))
        // Before any stream is presented, the overlay stays hidden.
        assertEquals(View.GONE, overlay.visibility)

        // The 9:16 size sent by the page becomes the picture-in-picture aspect ratio.
        assertEquals(Rational(9, 16), view.preparePendingPictureInPicture(hosted.first.get()).aspectRatio)
        thread { bridge.setNativePlayerObscured(true) }.join()
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, overlay.visibility)
        thread { bridge.setNativePlayerObscured(false) }.join()
        ShadowLooper.idleMainLooper()
        // Once picture-in-picture is prepared, the obscured flag toggles the overlay: true hides
        // it and false shows it.
        assertEquals(View.VISIBLE, overlay.visibility)
        thread { bridge.navigateHome() }.join()
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, overlay.visibility)
        // Going home hides the overlay and loads the mobile home page.
        assertEquals("https://m.youtube.com/", shadowOf(view.webView).lastLoadedUrl)
    }

    @Test
    fun openNativePlayerPresentsOnlyTheNewestCall() {
        page("openVideo01")
        page("openVideo02")
        // The first video's page is held back until the second video has been requested, so the
        // first resolve finishes last.
        servers.route("/watch") { call ->
            while ("openVideo01" in call.path && servers.calls("/watch").none { "openVideo02" in it.path }) Thread.sleep(10)
            Answer(200, pages.getValue(call.path.substringAfter("v=")), "text/html")
        }
        val first = host.call("NouTubeView", "openNativePlayer", view.id, "", 1, "", false, "openVideo01", null, null)
        idleUntil { servers.calls("/watch").isNotEmpty() }
        // The first call holds generation 1 and this one holds 2; forceShort true makes isShort
        // true, and the non-blank title replaces the page's title.
        val second = host.call("NouTubeView", "openNativePlayer", view.id, "", 2, "Mi título", true, "openVideo02", null, null)
        assertEquals(
            mapOf(
                "opened" to true, "videoId" to "openVideo02", "title" to "Mi título", "author" to "Canal openVideo02", "isShort" to true,
                "source" to "local", "streamId" to 2L, "qualities" to listOf(360, 720, 1080), "nextVideoId" to null,
            ),
            second.settle(),
        )
        // When the first resolve ends, its generation 1 is below the latest, 2, so it reports
        // opened false and leaves the view alone.
        assertEquals(false, (first.settle() as Map<*, *>)["opened"])
        // Presenting a stream does not show the overlay; that is left to showNativePlayer.
        assertEquals(View.GONE, overlay.visibility)

        val failed = call("openNativePlayer", view.id, "", null, "", null, "missingVid2", null, null) as Map<*, *>
        assertEquals(false, failed["opened"])
        // An id with no page fails while resolving, and the message from the exception is
        // returned.
        assertTrue((failed["error"] as String).startsWith("No fue posible obtener el video."))
        val refused = runCatching { call("openNativePlayer", view.id, "", null, null, null, "openVideo02", null, null) }.exceptionOrNull()
        // Counting the view as argument 0, argument 3 is the title; the host rejects null there
        // before the function body runs.
        assertTrue(refused?.message.orEmpty(), refused?.message.orEmpty().startsWith("argument 3 of openNativePlayer cannot be null"))
    }

    @Test
    fun loadStreamAppliesQualityTitleAndAudioOnly() {
        page("loadStream1")
        // "480p" gives height 480; 720 and 1080 lie above it, so the 360 variant's URL is chosen,
        // and the non-blank proxy title wins.
        val stream = call("loadStream", "loadStream1", "480p", "Título del proxy", null) as Map<*, *>
        assertEquals(media("loadStream1", "v360"), stream["videoUrl"])
        assertEquals(media("loadStream1", "a-en.4"), stream["audioUrl"])
        assertEquals("Título del proxy", stream["title"])
        assertEquals(listOf(360, 720, 1080), (stream["videoVariants"] as List<*>).map { (it as Map<*, *>)["height"] })
        val audio = call("loadStream", "loadStream1", null, null, true) as Map<*, *>
        // audioOnly true clears the video and HLS URLs while the audio URL remains, and with no
        // proxy title the page's title is used.
        assertEquals(listOf(null, null, media("loadStream1", "a-en.4"), "Video loadStream1"), listOf(audio["videoUrl"], audio["hlsUrl"], audio["audioUrl"], audio["title"]))
    }

    @Test
    fun showNativePlayerShowsThePresentedStreamAndPlaysIt() {
        page("showVideo01")
        call("openNativePlayer", view.id, "", null, "", null, "showVideo01", null, null)
        // The stream is presented, but the overlay stays hidden until showNativePlayer is called.
        assertEquals(View.GONE, overlay.visibility)
        call("showNativePlayer", view.id, true)
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, overlay.visibility)
        // true for the short flag shows the overlay at full height.
        assertEquals(MATCH_PARENT, overlay.layoutParams.height)
        // Two MediaPlayers exist after showing, and both are playing.
        assertEquals(2, players.size)
        assertTrue(players.all { it.isPlaying })
    }
}
