/*
 * Unpacks a video id plus an optional quality, proxy title and audio-only flag. It then runs
 * nouLoadStream on the IO dispatcher and returns its result unchanged.
 */
package expo.modules.noutubeview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NouTubeViewModuleDefinitionCoroutine17(it: Array<Any?>): Any? {
    val videoId = it[0] as String
    val quality = it[1] as String?
    val proxyTitle = it[2] as String?
    val audioOnly = it[3] as Boolean?
    return withContext(Dispatchers.IO) {
        nouLoadStream(videoId, quality, proxyTitle, audioOnly)
    }
}
