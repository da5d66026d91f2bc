/*
 * The module's view: a YouTube web view with ad blocking and a page bridge (NouJsInterface), a
 * media session and notification fed by the page, and a native MediaPlayer overlay that plays a
 * resolved stream inline, in fullscreen or in picture-in-picture. The host activity's lifecycle and
 * picture-in-picture callbacks reach it through NouNativePlayerRegistry.
 */
package expo.modules.noutubeview

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.annotation.RequiresApi
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "NouNativePlayer"
private const val CHANNEL = "nou_playback"

/**
 * An ad request's host is one of these or below one (pagead2.googlesyndication.com), or its path
 * starts with one of these (https://www.youtube.com/api/stats/ads?ver=2).
 */
private val AD_HOSTS = listOf("doubleclick.net", "googlesyndication.com", "googleadservices.com")
private val AD_PATHS = listOf("/pagead/", "/api/stats/ads", "/ptracking")

class NouTubeView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  val onMessage by EventDispatcher()

  /** Read by the web view's request thread, written by the settings prop. */
  @Volatile var blockAds: Boolean = true

  private val mainHandler = Handler(Looper.getMainLooper())
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  val webView: WebView = WebView(context).apply {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    addJavascriptInterface(NouJsInterface(context, this@NouTubeView), "NouTube")
    webViewClient = object : WebViewClient() {
      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        val host = url.host.orEmpty()
        val ad = AD_HOSTS.any { host == it || host.endsWith(".$it") } ||
          AD_PATHS.any { url.path.orEmpty().startsWith(it) }
        return if (blockAds && ad) WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0))) else null
      }

      // YouTube navigates as a single-page app, so leaving a video shows up here and not as a page
      // load: a pending picture-in-picture request for the old video must not outlive it.
      override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        if (videoIdOf(url) == null) NouNativePlayerRegistry.cancelPending(this@NouTubeView)
      }
    }
  }

  private val overlay: View = LayoutInflater.from(context).inflate(R.layout.nou_native_player_view, this, false)
  private val surface: SurfaceView = overlay.findViewWithTag("surface")
  private val loading: View = overlay.findViewWithTag("loading")
  private val fullscreenButton: Button = overlay.findViewWithTag("fullscreen")

  private var session: MediaSession? = null

  /** The page's last progress report: video and seconds. */
  private var progressVideoId = ""
  private var progressSeconds = 0.0
  private var aspect = Rational(16, 9)

  /**
   * The players' stream: only prefetched until it is shown, activated as the current short or
   * prepared for the page, which makes it the native video (isNative).
   */
  private var loaded: NouResolvedStream? = null
  private var isNative = false
  private var player: MediaPlayer? = null
  private var audioPlayer: MediaPlayer? = null
  private val prepared = HashSet<MediaPlayer>()
  private var startWhenPrepared = false
  private var seekOnPrepareMs = 0

  private var shortLayout = false
  private var fullscreen = false
  private var inPictureInPicture = false
  /** The loading surface of a pending picture-in-picture request is up. */
  private var pendingLoading = false
  /** The native player took over from the paused page video for picture-in-picture. */
  private var switchedForPip = false
  private var obscuredByWeb = false
  private var backgroundAudio = false
  private var resolvingId: String? = null

  init {
    addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    addView(overlay)
    fullscreenButton.setOnClickListener { setFullscreen(!fullscreen) }
    surface.holder.addCallback(object : SurfaceHolder.Callback {
      override fun surfaceCreated(holder: SurfaceHolder) { player?.setDisplay(holder) }
      override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
      override fun surfaceDestroyed(holder: SurfaceHolder) { player?.setDisplay(null) }
    })
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    NouNativePlayerRegistry.register(this)
  }

  override fun onDetachedFromWindow() {
    NouNativePlayerRegistry.unregister(this)
    scope.coroutineContext.cancelChildren()
    releasePlayers()
    session?.release()
    session = null
    super.onDetachedFromWindow()
  }

  // The normal layout's 16:9 height follows the view's width, e.g. after a rotation.
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    post { applyLayout() }
  }

  fun notify(title: String, author: String, seconds: Long, thumbnail: String) {
    mainHandler.post { showNotification(title, author, seconds, thumbnail) }
  }

  private fun showNotification(title: String, author: String, seconds: Long, thumbnail: String) {
    val session = session ?: MediaSession(context, TAG).also { it.isActive = true; session = it }
    session.setMetadata(
      MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, author)
        .putLong(MediaMetadata.METADATA_KEY_DURATION, seconds * 1000)
        .putString(MediaMetadata.METADATA_KEY_ART_URI, thumbnail)
        .build(),
    )
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(NotificationChannel(CHANNEL, "Reproducción", NotificationManager.IMPORTANCE_LOW))
      Notification.Builder(context, CHANNEL)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(context)
    }
    // A tap brings the running activity forward; the extra makes it restore the normal window.
    val open = (context as? Activity)?.let {
      val intent = Intent(context, it.javaClass)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        .putExtra(NouNativePlayerRegistry.EXTRA_OPENED_FROM_MEDIA_CONTROLS, true)
      PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
    builder.setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(author).setContentIntent(open)
      .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken))
    // Without the notification permission (API 33+) the notification is dropped, not an error.
    runCatching { manager.notify(1, builder.build()) }
  }

  fun notifyProgress(playing: Boolean, pos: Double, videoId: String, isShort: Boolean) {
    mainHandler.post {
      progressVideoId = videoId
      progressSeconds = pos
      val state = if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
      session?.setPlaybackState(PlaybackState.Builder().setState(state, (pos * 1000).toLong(), 1f).build())
    }
  }

  /** Page menus and sheets hide the player while open; only a player that was showing returns. */
  fun setNativePlayerObscuredByWeb(obscured: Boolean) {
    if (obscured && overlay.visibility == VISIBLE) {
      obscuredByWeb = true
      overlay.visibility = GONE
    } else if (!obscured && obscuredByWeb) {
      obscuredByWeb = false
      overlay.visibility = VISIBLE
    }
  }

  fun setPictureInPictureVideo(width: Int, height: Int) {
    mainHandler.post { if (width > 0 && height > 0) aspect = Rational(width, height) }
  }

  fun navigateHomeFromLogo() {
    if (fullscreen) setFullscreen(false)
    pendingLoading = false
    switchedForPip = false
    releasePlayers()
    showOverlay(false)
    NouNativePlayerRegistry.cancelPending(this)
    webView.loadUrl("https://m.youtube.com/")
  }

  fun presentNativeStream(stream: NouResolvedStream) = load(stream)

  fun showNativePlayer(short: Boolean) {
    if (player == null) return
    isNative = true
    shortLayout = short
    showOverlay(true)
    play()
  }

  fun isPictureInPictureEligible() = pageVideoId() != null

  fun ensureBackgroundAudioFallback() {
    backgroundAudio = true
  }

  fun discardMismatchedNativeVideoForCurrentPage() {
    if (!isNative || loaded?.videoId == pageVideoId()) return
    releasePlayers()
    showOverlay(false)
  }

  fun activatePrefetchedShortForPictureInPicture() {
    if (!isNative && player != null && isShortPage() && loaded?.videoId == pageVideoId()) isNative = true
  }

  fun hasNativeVideo() = isNative && player != null

  fun requestNativePreparationForCurrentPage(reason: String) {
    Log.i(TAG, "Native preparation requested ($reason)")
    val id = pageVideoId() ?: return
    if (resolvingId == id) return
    resolvingId = id
    scope.launch {
      try {
        val stream = withContext(Dispatchers.IO) { nouResolveStream("", id, null, false) }
        // The page may have moved on while resolving; a native video already there for it stays.
        if (pageVideoId() != id) return@launch
        if (!isNative || loaded?.videoId != id) {
          load(stream)
          isNative = true
        }
        NouNativePlayerRegistry.onNativeVideoPrepared(this@NouTubeView)
      } catch (error: Exception) {
        Log.w(TAG, "Native preparation of $id failed: ${error.message}")
      } finally {
        if (resolvingId == id) resolvingId = null
      }
    }
  }

  @RequiresApi(Build.VERSION_CODES.O)
  fun preparePendingPictureInPicture(activity: Activity): PictureInPictureParams {
    pendingLoading = true
    switchedForPip = false
    showOverlay(true, withLoading = true)
    return pipParams()
  }

  fun cancelRejectedPictureInPictureRequest() = returnToWeb()

  fun cancelStalePendingPictureInPicture() = returnToWeb()

  /**
   * The page's video pauses and the native one carries on from the page's position: page at 83.5s
   * gives seekTo(83500) on both players before they start.
   */
  @RequiresApi(Build.VERSION_CODES.O)
  fun preparePictureInPicture(activity: Activity): PictureInPictureParams {
    webView.evaluateJavascript("document.querySelector('video')?.pause()", null)
    pendingLoading = false
    switchedForPip = true
    // A position reported for another video (the page has just navigated) would be wrong here.
    seekPlayers(if (progressVideoId == loaded?.videoId) (progressSeconds * 1000).toInt() else 0)
    showOverlay(true)
    play()
    return pipParams()
  }

  @RequiresApi(Build.VERSION_CODES.O)
  fun activateNativePlaybackInExistingPictureInPicture(activity: Activity) {
    preparePictureInPicture(activity)
  }

  fun onNativePictureInPictureModeChanged(activity: Activity, enabled: Boolean, config: Configuration) {
    inPictureInPicture = enabled
    if (!enabled && (switchedForPip || pendingLoading)) returnToWeb() else applyLayout()
  }

  fun onHostActivityResumed() {
    webView.onResume()
    backgroundAudio = false
  }

  fun onHostActivityStopped(activity: Activity) {
    val pip = inPictureInPicture ||
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isInPictureInPictureMode)
    if (pip || backgroundAudio) return
    webView.onPause()
    pausePlayers()
  }

  fun onHostWindowFocusChanged(hasFocus: Boolean) {
    // The system shows the bars again when, say, a dialog or the shade takes focus.
    if (hasFocus && fullscreen) systemBars(hide = true)
  }

  fun onHostOpenedFromMediaControls() {
    exitNativeFullscreen()
    if (switchedForPip || pendingLoading) returnToWeb()
  }

  fun exitNativeFullscreen(): Boolean {
    if (!fullscreen) return false
    setFullscreen(false)
    return true
  }

  /**
   * Back to the page; after a picture-in-picture switch it resumes where the native player is:
   * native at 95200ms makes the page's video seek to 95.2s and play.
   */
  private fun returnToWeb() {
    val ms = if (switchedForPip) player?.let { runCatching { it.currentPosition }.getOrNull() } else null
    pendingLoading = false
    switchedForPip = false
    pausePlayers()
    showOverlay(false)
    if (ms == null) return
    val seek = "v.currentTime=${ms / 1000.0};v.play()"
    webView.evaluateJavascript("(function(v){if(v){$seek}})(document.querySelector('video'))", null)
  }

  /**
   * HLS carries sound and picture in one player; a direct video URL's sound plays in a second
   * player kept in step; an audio-only stream plays its audio alone.
   */
  private fun load(stream: NouResolvedStream) {
    releasePlayers()
    val hls = stream.hlsUrl?.takeIf { it.isNotBlank() }
    val video = hls ?: stream.videoUrl?.takeIf { it.isNotBlank() }
    val audio = stream.audioUrl?.takeIf { it.isNotBlank() }
    player = (video ?: audio)?.let { newPlayer(it, video != null) }
    if (hls == null && video != null) audioPlayer = audio?.let { newPlayer(it, false) }
    loaded = stream
  }

  private fun newPlayer(url: String, withVideo: Boolean) = MediaPlayer().apply {
    setDataSource(url)
    // The callback only reports surfaces created later; one that already exists is used now.
    if (withVideo && runCatching { surface.holder.surface.isValid }.getOrDefault(false)) setDisplay(surface.holder)
    setOnPreparedListener { p ->
      // A player released while preparing may still report here.
      if (p !== player && p !== audioPlayer) return@setOnPreparedListener
      prepared += p
      if (seekOnPrepareMs > 0) p.seekTo(seekOnPrepareMs)
      if (startWhenPrepared) p.start()
    }
    setOnErrorListener { _, what, extra ->
      Log.w(TAG, "MediaPlayer error $what/$extra")
      true
    }
    prepareAsync()
  }

  private fun players() = listOfNotNull(player, audioPlayer)

  private fun play() {
    startWhenPrepared = true
    players().filter { it in prepared }.forEach { it.start() }
  }

  private fun pausePlayers() {
    startWhenPrepared = false
    players().filter { it in prepared && it.isPlaying }.forEach { it.pause() }
  }

  private fun seekPlayers(ms: Int) {
    seekOnPrepareMs = ms
    players().filter { it in prepared }.forEach { it.seekTo(ms) }
  }

  private fun releasePlayers() {
    players().forEach { runCatching { it.release() } }
    player = null
    audioPlayer = null
    prepared.clear()
    startWhenPrepared = false
    seekOnPrepareMs = 0
    loaded = null
    isNative = false
  }

  private fun showOverlay(visible: Boolean, withLoading: Boolean = false) {
    obscuredByWeb = false
    overlay.visibility = if (visible) VISIBLE else GONE
    loading.visibility = if (withLoading) VISIBLE else GONE
    surface.visibility = if (withLoading) INVISIBLE else VISIBLE
    applyLayout()
  }

  /** Unless it fills the view, the player sits at the top, 16:9: 1080px wide gives 607px high. */
  private fun applyLayout() {
    val fill = fullscreen || shortLayout || inPictureInPicture || pendingLoading || switchedForPip
    val height = if (fill || width <= 0) LayoutParams.MATCH_PARENT else width * 9 / 16
    overlay.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.TOP)
  }

  private fun setFullscreen(on: Boolean) {
    fullscreen = on
    fullscreenButton.text = if (on) "Salir" else "Pantalla completa"
    fullscreenButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
      if (on) R.drawable.ic_fullscreen_exit else R.drawable.ic_fullscreen, 0, 0, 0)
    applyLayout()
    systemBars(hide = on)
  }

  private fun systemBars(hide: Boolean) {
    val activity = (context as? Activity) ?: return
    val controller = WindowInsetsControllerCompat(activity.window, this)
    if (hide) controller.hide(WindowInsetsCompat.Type.systemBars()) else controller.show(WindowInsetsCompat.Type.systemBars())
  }

  @RequiresApi(Build.VERSION_CODES.O)
  private fun pipParams(): PictureInPictureParams = PictureInPictureParams.Builder().setAspectRatio(aspect).build()

  private fun pageVideoId(): String? = videoIdOf(webView.url)

  private fun isShortPage() = Uri.parse(webView.url.orEmpty()).path.orEmpty().startsWith("/shorts/")

  /** https://m.youtube.com/watch?v=abc gives abc, https://m.youtube.com/shorts/xyz gives xyz, other pages null. */
  private fun videoIdOf(url: String?): String? {
    val uri = Uri.parse(url ?: return null)
    val path = uri.path ?: return null
    val id = when {
      path == "/watch" -> uri.getQueryParameter("v")
      path.startsWith("/shorts/") -> path.removePrefix("/shorts/").substringBefore('/')
      else -> null
    }
    return id?.takeIf { it.isNotBlank() }
  }
}
