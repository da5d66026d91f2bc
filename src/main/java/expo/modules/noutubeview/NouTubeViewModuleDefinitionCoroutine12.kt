/*
 * Opens a stream in the native player in two stages: it resolves the stream on the IO dispatcher,
 * then hands it to nouPresentStream on the main dispatcher. It returns the presenter's result, or
 * a map with opened set to false and an error message if either stage throws.
 */
package expo.modules.noutubeview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NouTubeViewModuleDefinitionCoroutine12(
    module: expo.modules.noutubeview.NouTubeViewModule,
    it: Array<Any?>
): Any? {
    val view = it[0] as NouTubeView
    val sourceUrl = it[1] as String
    val streamId = it[2] as Long?
    val title = it[3] as String
    val forceShort = it[4] as Boolean?
    val videoId = it[5] as String
    val quality = it[6] as String?
    val audioOnly = it[7] as Boolean?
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
