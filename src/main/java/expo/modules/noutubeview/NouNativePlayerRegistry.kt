/*
 * Holds process-wide state that links the host activity's lifecycle and picture-in-picture
 * callbacks to the one registered NouTubeView. The activity calls the @JvmStatic entry points. The
 * view registers itself and reports when its native video is prepared. If PiP is requested before
 * native video exists, the activity enters PiP showing a loading surface, and the request is kept
 * as a pending activity plus timestamp. Preparation, recovery timers, resume or unregister later
 * consume or clear that pair. The fields are volatile so that writes from the main thread and from
 * other callers are seen by each other.
 */
package expo.modules.noutubeview

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.lang.ref.WeakReference

object NouNativePlayerRegistry {
  /**
   * Recovery timers for pending PiP run on the main looper.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  @Volatile private var activeView: NouTubeView? = null
  /**
   * The reference is weak so a pending request does not keep the activity alive. pendingAtMs
   * identifies which request a timer belongs to, and 0 means none is pending.
   */
  @Volatile private var pendingActivity: WeakReference<Activity>? = null
  @Volatile private var pendingAtMs = 0L

  @Volatile
  private var mediaControlsLaunchAtMs: Long = 0L

  const val EXTRA_OPENED_FROM_MEDIA_CONTROLS =
    "expo.modules.noutubeview.extra.OPENED_FROM_MEDIA_CONTROLS"

  internal fun register(view: NouTubeView) {
    activeView = view
  }

  internal fun unregister(view: NouTubeView) {
    // Only the registered view can clear the state, so a stale view that unregisters after a newer
    // one has registered leaves the newer registration intact.
    if (activeView === view) {
      activeView = null
      pendingActivity = null
      pendingAtMs = 0L
    }
  }

  internal fun cancelPending(view: NouTubeView) {
    if (activeView !== view) return
    pendingActivity = null
    pendingAtMs = 0L
  }

  @JvmStatic
  fun enterPictureInPicture(activity: Activity): Boolean {
    // The PiP APIs used here need API 26 (O) or later.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
    val view = activeView
    if (view == null) {
      Log.w("NouNativePlayer", "PiP skipped: no registered native player")
      return false
    }
    // An ineligible page drops any earlier pending request and falls back to background audio.
    if (!view.isPictureInPictureEligible()) {
      pendingActivity = null
      pendingAtMs = 0L
      view.ensureBackgroundAudioFallback()
      Log.i("NouNativePlayer", "PiP skipped: current page is not an eligible YouTube video")
      return false
    }
    view.discardMismatchedNativeVideoForCurrentPage()
    view.activatePrefetchedShortForPictureInPicture()
    // With no prepared native video, the activity enters PiP now with a loading surface, and the
    // request is recorded so onNativeVideoPrepared can switch it to playback.
    return if (!view.hasNativeVideo()) {
      view.requestNativePreparationForCurrentPage("home")
      pendingActivity = WeakReference(activity)
      pendingAtMs = System.currentTimeMillis()
      Log.i("NouNativePlayer", "PiP pending: entering with native loading surface")
      // A thrown exception counts as a rejection, the same as a false return.
      val entered = runCatching {
        activity.enterPictureInPictureMode(view.preparePendingPictureInPicture(activity))
      }.getOrDefault(false)
      if (!entered) {
        pendingActivity = null
        pendingAtMs = 0L
        view.cancelRejectedPictureInPictureRequest()
      } else {
        // The timestamp just stored is passed along so each timer can check that this request is
        // still the current one.
        schedulePendingRecovery(view, activity, pendingAtMs)
      }
      entered
    } else {
      pendingActivity = null
      pendingAtMs = 0L
      val params: PictureInPictureParams = view.preparePictureInPicture(activity)
      val entered = runCatching {
        activity.enterPictureInPictureMode(params)
      }.getOrDefault(false)
      if (!entered) {
        // A refused request is reported as PiP disabled, so the view runs its normal mode-exit
        // handling.
        view.onNativePictureInPictureModeChanged(activity, false, activity.resources.configuration)
      }
      entered
    }
  }

  // Re-requests the stream a few times while the pending PiP window waits, then gives up after 12s
  // and brings the app back to the front.
  private fun schedulePendingRecovery(view: NouTubeView, activity: Activity, requestedAt: Long) {
    // Timers fire 1.5s, 4s and 8s after the request. Each acts only if the same view, timestamp
    // and activity are still pending, and it asks again only while PiP is showing and there is
    // still no video.
    listOf(1500L, 4000L, 8000L).forEach { delay ->
      mainHandler.postDelayed({
        if (activeView !== view || pendingAtMs != requestedAt || pendingActivity?.get() !== activity) return@postDelayed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
          activity.isInPictureInPictureMode &&
          !view.hasNativeVideo()
        ) {
          Log.w("NouNativePlayer", "Pending PiP still has no stream after ${delay}ms; requesting current route again")
          view.requestNativePreparationForCurrentPage("pending-${delay}ms")
        }
      }, delay)
    }
    // At 12s with still no video, the pending state is cleared and the activity's own intent is
    // relaunched with REORDER_TO_FRONT and SINGLE_TOP to bring the existing task forward.
    mainHandler.postDelayed({
      if (activeView !== view || pendingAtMs != requestedAt || pendingActivity?.get() !== activity) return@postDelayed
      if (view.hasNativeVideo()) return@postDelayed
      pendingActivity = null
      pendingAtMs = 0L
      Log.e("NouNativePlayer", "Pending PiP timed out; restoring the app instead of leaving a black window")
      view.cancelRejectedPictureInPictureRequest()
      if (!activity.isFinishing) {
        activity.intent.addFlags(
          Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP,
        )
        runCatching { activity.startActivity(activity.intent) }
      }
    }, 12_000L)
  }

  internal fun onNativeVideoPrepared(view: NouTubeView) {
    if (activeView !== view || !view.hasNativeVideo()) return
    // Pending state is read and cleared before the UI hop, so each request is consumed once. For
    // example, a request made 13000ms ago is dropped because it is past the same 12000ms window
    // the timeout uses.
    val requestedAt = pendingAtMs
    val activity = pendingActivity?.get()
    pendingActivity = null
    pendingAtMs = 0L
    if (activity == null || System.currentTimeMillis() - requestedAt > 12_000L) return
    activity.runOnUiThread {
      if (activeView !== view || !view.hasNativeVideo() || activity.isFinishing) return@runOnUiThread
      // If the activity has already left PiP, the prepared video belongs to a stale request.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isInPictureInPictureMode) {
        view.activateNativePlaybackInExistingPictureInPicture(activity)
      } else {
        Log.i("NouNativePlayer", "Discarding stale pending PiP request after preparation")
        view.cancelStalePendingPictureInPicture()
      }
    }
  }

  @JvmStatic
  fun onPictureInPictureModeChanged(
    activity: Activity,
    enabled: Boolean,
    newConfig: Configuration,
  ) {
    activeView?.onNativePictureInPictureModeChanged(activity, enabled, newConfig)
  }

  @JvmStatic
  fun onActivityResumed() {
    // Returning to the foreground ends any pending request, so timers and later preparation no
    // longer act on it.
    pendingActivity = null
    pendingAtMs = 0L
    activeView?.onHostActivityResumed()
  }

  @JvmStatic
  fun onOpenedFromMediaControls() {
    // elapsedRealtime is monotonic, so changes to the wall clock do not affect the 30s window.
    mediaControlsLaunchAtMs = SystemClock.elapsedRealtime()
    Log.i("NouNativePlayer", "Media-controls launch received; waiting for unlocked window focus")
  }

  @JvmStatic
  fun onActivityWindowFocusChanged(hasFocus: Boolean) {
    val view = activeView
    if (hasFocus && view != null) {
      val pendingAge = SystemClock.elapsedRealtime() - mediaControlsLaunchAtMs
      // A launch is honored only on a focus gain within 30s. For example, focus regained 31000ms
      // after launch leaves the stamp set and skips the restore.
      if (mediaControlsLaunchAtMs > 0L && pendingAge in 0..30_000L) {
        mediaControlsLaunchAtMs = 0L
        Log.i("NouNativePlayer", "Unlocked media-controls launch; restoring normal YouTube window")
        view.onHostOpenedFromMediaControls()
      }
    }
    // Focus changes, both gained and lost, are always forwarded when a view is registered.
    view?.onHostWindowFocusChanged(hasFocus)
  }

  @JvmStatic
  fun onActivityStopped(activity: Activity) {
    activeView?.onHostActivityStopped(activity)
  }

  @JvmStatic
  fun exitFullscreen(): Boolean {
    // Returns false when no view is registered.
    return activeView?.exitNativeFullscreen() == true
  }
}
