/*
 * The Expo module behind NouTubeView: registers the view with its onMessage event and settings
 * prop, and the four functions, each given the types of its arguments and a body that unpacks
 * them. nativeOpenGeneration counts openNativePlayer calls, so a slow resolve that finishes after
 * a newer call started is not presented.
 */
package expo.modules.noutubeview

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NouTubeViewModule : Module() {
  internal val nativeOpenGeneration = AtomicLong(0L)

  override fun definition() = ModuleDefinition {
    Name("NouTubeView")

    View(NouTubeView::class) {
      Events("onMessage")
      Prop("settings") { view: NouTubeView, settings: NouSettings ->
        NouProxy.settings = settings
        view.blockAds = settings.blockAds
      }
    }

    AsyncFunction("loadUrl", NouTubeViewType, StringType) {
      loadUrl(it)
    }

    AsyncFunction(
      "openNativePlayer",
      NouTubeViewType,
      StringType,
      NullableLongType,
      StringType,
      NullableBooleanType,
      StringType,
      NullableStringType,
      NullableBooleanType,
    ) Coroutine { openNativePlayer(this@NouTubeViewModule, it) }

    AsyncFunction(
      "loadStream",
      StringType,
      NullableStringType,
      NullableStringType,
      NullableBooleanType,
    ) Coroutine { loadStream(it) }

    AsyncFunction("showNativePlayer", NouTubeViewType, NullableBooleanType) Coroutine {
      showNativePlayer(this@NouTubeViewModule, it)
    }
  }
}

/*
 * The argument types, each built by typeOf whenever the function asks for it. A "?" type, such as
 * String?, also admits null.
 */
private object NouTubeViewType : Function0<KType> {
  override fun invoke() = typeOf<NouTubeView>()
}

private object StringType : Function0<KType> {
  override fun invoke() = typeOf<String>()
}

private object NullableStringType : Function0<KType> {
  override fun invoke() = typeOf<String?>()
}

private object NullableBooleanType : Function0<KType> {
  override fun invoke() = typeOf<Boolean?>()
}

/**
 * openNativePlayer's optional stream id.
 */
private object NullableLongType : Function0<KType> {
  override fun invoke() = typeOf<Long?>()
}

/**
 * Loads the URL given as the second argument into the first argument's WebView.
 */
private fun loadUrl(args: Array<Any?>) {
  val view = args[0] as NouTubeView
  val url = args[1] as String
  view.webView.loadUrl(url)
}

/**
 * Opens a stream in the native player in two stages: it resolves the stream on the IO dispatcher,
 * then hands it to nouPresentStream on the main dispatcher. It returns the presenter's result, or
 * a map with opened set to false and an error message if either stage throws.
 */
private suspend fun openNativePlayer(
  module: NouTubeViewModule,
  args: Array<Any?>
): Any? {
  val view = args[0] as NouTubeView
  val sourceUrl = args[1] as String
  val streamId = args[2] as Long?
  val title = args[3] as String
  val forceShort = args[4] as Boolean?
  val videoId = args[5] as String
  val quality = args[6] as String?
  val audioOnly = args[7] as Boolean?
  val generation = module.nativeOpenGeneration.incrementAndGet()
  // The generation is taken before the slow IO work and handed to nouPresentStream along with
  // the resolved stream.
  return try {
    val stream = withContext(Dispatchers.IO) {
      nouResolveStream(sourceUrl, videoId, quality, audioOnly)
    }.let {
      // forceShort can only set isShort to true: a null or false value keeps the flag that
      // was resolved. For example, resolved false and forceShort true give true.
      it.copy(
        isShort = it.isShort || forceShort == true
      )
    }
    withContext(Dispatchers.Main) {
      nouPresentStream(generation, module, view, stream, streamId, title, forceShort)
    }
  } catch (error: Exception) {
    // Any Exception from resolving or presenting is logged and turned into a map. The fixed
    // fallback text is used when the exception has no message.
    nouController.log("native player unavailable: ${error.message}")
    mapOf(
      "opened" to false,
      "error" to (error.message ?: "No fue posible preparar el reproductor nativo")
    )
  }
}

/**
 * Unpacks a video id plus an optional quality, proxy title and audio-only flag. It then runs
 * nouLoadStream on the IO dispatcher and returns its result unchanged.
 */
private suspend fun loadStream(args: Array<Any?>): Any? {
  val videoId = args[0] as String
  val quality = args[1] as String?
  val proxyTitle = args[2] as String?
  val audioOnly = args[3] as Boolean?
  return withContext(Dispatchers.IO) {
    nouLoadStream(videoId, quality, proxyTitle, audioOnly)
  }
}

/**
 * Reads a view and an optional short flag, then calls nouShowView on the main dispatcher. It
 * suspends until that call finishes and returns nothing.
 */
private suspend fun showNativePlayer(
  module: NouTubeViewModule,
  args: Array<Any?>
) {
  val view = args[0] as NouTubeView
  val short = args[1] as Boolean?
  withContext(Dispatchers.Main) {
    nouShowView(module, view, short)
  }
}
