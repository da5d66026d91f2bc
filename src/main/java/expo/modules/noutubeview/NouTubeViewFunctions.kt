/*
 * What the module's function bodies call: resolving a stream with the caller's quality and
 * audio-only choices, presenting it in the view's native player, showing that player, and turning
 * a stream into a map for JavaScript.
 */
package expo.modules.noutubeview

import android.util.Log

internal object nouController {
    fun log(message: String) {
        Log.i("NouNativePlayer", message)
    }
}

/**
 * A blank sourceUrl resolves the watch page of videoId. A quality such as "480p" picks the variant
 * of that height, else the tallest below it: with variants 360, 720 and 1080, "480p" plays the
 * 360 one. audioOnly keeps only the audio URL, when the stream has one.
 */
internal fun nouResolveStream(sourceUrl: String, videoId: String, quality: String?, audioOnly: Boolean?): NouResolvedStream {
    val stream = NouStreamResolver.resolve(sourceUrl.ifBlank { "https://www.youtube.com/watch?v=$videoId" })
    val height = quality?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() }
    val variant = height?.let { max -> stream.videoVariants.filter { it.height <= max }.maxByOrNull { it.height } }
    val chosen = if (variant != null) stream.copy(videoUrl = variant.url) else stream
    if (audioOnly != true || chosen.audioUrl.isNullOrBlank()) return chosen
    return chosen.copy(videoUrl = null, hlsUrl = null, dashUrl = null, videoVariants = emptyList())
}

/**
 * A generation older than the module's latest openNativePlayer call means a newer call has
 * started, so this stream is dropped and the view is left alone.
 */
internal fun nouPresentStream(
    generation: Long,
    module: NouTubeViewModule,
    view: NouTubeView,
    stream: NouResolvedStream,
    streamId: Long?,
    title: String,
    @Suppress("UNUSED_PARAMETER") forceShort: Boolean?
): Map<String, Any?> {
    if (generation < module.nativeOpenGeneration.get()) {
        return mapOf("opened" to false, "error" to "Se abrió otro video antes de terminar")
    }
    view.presentNativeStream(stream)
    return mapOf(
        "opened" to true,
        "videoId" to stream.videoId,
        "title" to title.ifBlank { stream.title },
        "author" to stream.author,
        "isShort" to stream.isShort,
        "source" to stream.source,
        "streamId" to streamId,
        "qualities" to stream.videoVariants.map { it.height },
        "nextVideoId" to stream.nextVideoId
    )
}

internal fun nouShowView(@Suppress("UNUSED_PARAMETER") module: NouTubeViewModule, view: NouTubeView, short: Boolean?) {
    view.showNativePlayer(short == true)
}

internal fun nouLoadStream(videoId: String, quality: String?, proxyTitle: String?, audioOnly: Boolean?): Map<String, Any?> {
    val stream = nouResolveStream("", videoId, quality, audioOnly)
    return mapOf(
        "videoId" to stream.videoId,
        "title" to (proxyTitle?.takeIf { it.isNotBlank() } ?: stream.title),
        "author" to stream.author,
        "thumbnailUrl" to stream.thumbnailUrl,
        "videoUrl" to stream.videoUrl,
        "audioUrl" to stream.audioUrl,
        "hlsUrl" to stream.hlsUrl,
        "dashUrl" to stream.dashUrl,
        "source" to stream.source,
        "isShort" to stream.isShort,
        "videoVariants" to stream.videoVariants.map {
            mapOf("url" to it.url, "height" to it.height, "bitrate" to it.bitrate, "width" to it.width)
        },
        "nextVideoId" to stream.nextVideoId
    )
}
