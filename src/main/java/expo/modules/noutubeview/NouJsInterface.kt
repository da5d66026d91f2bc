/*
 * Exposes methods that page JavaScript can call through a WebView JavaScript interface, and
 * forwards each call to the owning NouTubeView. WebView runs these methods on a background thread,
 * so the two calls that change view state are posted to the UI thread.
 */
package expo.modules.noutubeview

import android.content.Context
import android.webkit.JavascriptInterface

class NouJsInterface(private val context: Context, private val view: NouTubeView) {
  @JavascriptInterface
  fun onMessage(payload: String) {
    // The view receives the raw string wrapped in a map under the key payload.
    view.onMessage(mapOf("payload" to payload))
  }

  @JavascriptInterface
  fun notify(title: String, author: String, seconds: Long, thumbnail: String) {
    view.notify(title, author, seconds, thumbnail)
  }

  @JavascriptInterface
  fun notifyProgress(playing: Boolean, pos: Double, videoId: String, isShort: Boolean) {
    view.notifyProgress(playing, pos, videoId, isShort)
  }

  @JavascriptInterface
  fun setNativePlayerObscured(obscured: Boolean) {
    view.post { view.setNativePlayerObscuredByWeb(obscured) }
  }

  @JavascriptInterface
  fun setPictureInPictureVideo(width: Int, height: Int) {
    view.setPictureInPictureVideo(width, height)
  }

  @JavascriptInterface
  fun navigateHome() {
    view.post { view.navigateHomeFromLogo() }
  }
}
