/*
 * The host activity's picture-in-picture helper: leaving the app asks the registry for
 * picture-in-picture, mode changes are passed on, and a launch from the media controls that finds
 * the activity still in picture-in-picture brings it back to full screen.
 */
package expo.modules.noutubeview

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

object NouPictureInPicture {
  /** When the last media-controls launch arrived (elapsedRealtime); 0 means none is waiting. */
  @Volatile private var mediaControlsLaunchAtMs = 0L

  fun onUserLeaveHint(activity: Activity) {
    NouNativePlayerRegistry.enterPictureInPicture(activity)
  }

  fun onModeChanged(activity: Activity, inPip: Boolean) {
    NouNativePlayerRegistry.onPictureInPictureModeChanged(activity, inPip, activity.resources.configuration)
  }

  fun onOpenedFromMediaControls() {
    mediaControlsLaunchAtMs = SystemClock.elapsedRealtime()
  }

  /**
   * Tapping the notification while the app sits in the picture-in-picture window gives that window
   * focus but leaves it small. The first focus gain after the launch consumes the mark and, if the
   * window is still in picture-in-picture, relaunches the activity's own intent the way the
   * registry's pending timeout does, which expands it to full screen.
   */
  fun onActivityWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
    val launchedAt = mediaControlsLaunchAtMs
    if (!hasFocus || launchedAt == 0L) return
    mediaControlsLaunchAtMs = 0L
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !activity.isInPictureInPictureMode) return
    Log.i("NouNativePlayer", "Media-controls launch ${SystemClock.elapsedRealtime() - launchedAt}ms ago found PiP; restoring full screen")
    activity.intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    runCatching { activity.startActivity(activity.intent) }
  }
}
