/*
 * MainActivity hosting NouTubeView, as the user meets it: back and the back key in native
 * fullscreen, picture-in-picture on leaving the app (prepared, pending with its recovery and
 * timeout, or background audio instead), the media-controls relaunch, and resume and stop reaching
 * the view.
 */
package expo.modules.noutubeview

import android.app.PictureInPictureParams
import android.content.Intent
import android.media.MediaPlayer
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import example.hostNouTubeView
import example.idleUntil
import example.watchPage
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import standin.StandInServers

@RunWith(RobolectricTestRunner::class)
class HostActivityTest {
    private val servers = StandInServers()
    /**
     * The first item is the activity controller and the third is the hosted NouTubeView.
     */
    private val hosted = hostNouTubeView()
    private val controller = hosted.first
    private val activity = controller.get()
    private val view = hosted.third
    private val loading = view.findViewWithTag<View>("loading")
    /**
     * The overlay is the loading indicator's parent, so its visibility stands for the whole native
     * player layer.
     */
    private val overlay = loading.parent as View
    private val fullscreen = view.findViewWithTag<Button>("fullscreen")
    /**
     * Filled by the create listener below with every MediaPlayer made during the test; the list is
     * concurrent, so the test thread reads it while it is being filled.
     */
    private val players = CopyOnWriteArrayList<MediaPlayer>()

    init {
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
        servers.close()
    }

    /** The page is on a video, which it reports playing at 42 s. */
    private fun watch(id: String) {
        view.webView.loadUrl("https://m.youtube.com/watch?v=$id")
        // The bridge call runs on a separate thread, as calls from page JavaScript do, and joining
        // before idling the main looper runs whatever it posted.
        thread { (shadowOf(view.webView).getJavascriptInterface("NouTube") as NouJsInterface).notifyProgress(true, 42.0, id, false) }.join()
        ShadowLooper.idleMainLooper()
    }

    private fun leavePictureInPicture() {
        // Both the shadow flag and the callback are set by hand, which together stand for the user
        // closing the picture-in-picture window.
        ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false)
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
    }

    @Test
    fun backLeavesNativeFullscreenFirst() {
        fullscreen.performClick()
        // The first click enters native fullscreen, and a back key-up is consumed to leave it.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
        fullscreen.performClick()
        // After the second click, back leaves fullscreen instead of finishing;
        // exitNativeFullscreen then returns false because nothing is left to exit.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertFalse(view.exitNativeFullscreen())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pendingPictureInPictureSwitchesToTheStreamOncePrepared() {
        servers.watchPages["pipVideo001"] = watchPage("pipVideo001", listOf(360), emptyList(), emptyMap())
        watch("pipVideo001")
        // Leaving the app with a video playing enters picture-in-picture at once, with the loading
        // indicator showing until a stream is ready.
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        assertEquals(View.VISIBLE, loading.visibility)
        idleUntil { loading.visibility == View.GONE && players.any { it.isPlaying } }
        // The native player starts at the 42 s the page reported, as 42,000 ms.
        assertEquals(42_000, players.single().currentPosition)
        assertEquals(View.VISIBLE, overlay.visibility)

        players.single().seekTo(50_000)
        ShadowLooper.idleMainLooper()
        leavePictureInPicture()
        assertEquals(View.GONE, overlay.visibility)
        val script = shadowOf(view.webView).lastEvaluatedJavascript
        // The position reached in the player, 50,000 ms, is written back into the page's video as
        // 50.0 seconds when picture-in-picture ends.
        assertTrue(script, script.contains("v.currentTime=50.0"))

        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        // The second exit from the app reuses the prepared player, so loading is hidden from the
        // start.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(overlay.visibility, loading.visibility))
        assertTrue(players.single().isPlaying)
    }

    @Test
    fun pendingPictureInPictureAsksAgainThenRestoresTheApp() {
        // No watch page is registered for this id, so every resolve attempt fails.
        watch("noStream001")
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        // Waits until the streams route has been asked six times.
        idleUntil { servers.calls("/streams/noStream001").size == 6 }
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(1500))
        // 1.5 s later, a second watch request shows that the stream was asked for again.
        idleUntil { servers.calls("/watch").size == 2 }
        assertNull(shadowOf(activity).nextStartedActivity)
        // A further 10.5 s, 12 s after leaving, brings the app back to the front and hides the
        // overlay.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(10_500))
        val restore = shadowOf(activity).nextStartedActivity
        val flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP
        assertEquals(flags, restore.flags and flags)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun leavingAPageWithoutVideoKeepsItsAudioAndResumeAndStopReachTheView() {
        view.webView.loadUrl("https://m.youtube.com/")
        controller.userLeaving()
        // A page with no video does not enter picture-in-picture.
        assertFalse(activity.isInPictureInPictureMode)
        controller.pause().stop()
        // The first pause and stop leave the WebView running, which keeps its audio playing.
        assertFalse(shadowOf(view.webView).wasOnPauseCalled())
        controller.restart().start().resume()
        assertTrue(shadowOf(view.webView).wasOnResumeCalled())
        controller.pause().stop()
        // After a full restart and resume, the next stop does reach the WebView.
        assertTrue(shadowOf(view.webView).wasOnPauseCalled())
    }

    @Test
    fun mediaControlsLaunchRestoresTheNormalWindowWhenFocusReturns() {
        // The same activity class is relaunched with the media-controls extra set, as from the
        // notification.
        val relaunch = Intent(activity, activity.javaClass).putExtra(NouNativePlayerRegistry.EXTRA_OPENED_FROM_MEDIA_CONTROLS, true)
        fullscreen.performClick()
        activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        controller.newIntent(relaunch)
        // The extra is removed once it has been handled, so a later focus change does not act on
        // it again.
        assertFalse(activity.intent.hasExtra(NouNativePlayerRegistry.EXTRA_OPENED_FROM_MEDIA_CONTROLS))
        activity.onWindowFocusChanged(true)
        assertFalse(view.exitNativeFullscreen())
        val restore = shadowOf(activity).nextStartedActivity
        // Regaining focus leaves fullscreen and brings the app to the front again.
        assertTrue(restore.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)

        fullscreen.performClick()
        controller.newIntent(Intent(relaunch))
        // 31 s after the relaunch, regaining focus no longer restores the window, so fullscreen
        // stays on.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        activity.onWindowFocusChanged(true)
        assertTrue(view.exitNativeFullscreen())
    }
}
