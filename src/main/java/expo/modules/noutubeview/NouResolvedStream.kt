/*
 * Holds one video's metadata and candidate stream URLs, plus a check for whether anything can be
 * played.
 */
package expo.modules.noutubeview

data class NouResolvedStream(
    val videoId: String,
    val title: String,
    val author: String = "",
    val thumbnailUrl: String?,
    val videoUrl: String?,
    val audioUrl: String?,
    val hlsUrl: String?,
    val dashUrl: String?,
    val source: String,
    val isShort: Boolean = false,
    val videoVariants: List<NouVideoVariant> = emptyList(),
    val nextVideoId: String? = null
) {
    /**
     * True when the HLS, DASH or direct video URL is non-blank; an audio URL alone never counts as
     * playable.
     */
    fun isPlayable(): Boolean =
        !hlsUrl.isNullOrBlank() || !dashUrl.isNullOrBlank() || !videoUrl.isNullOrBlank()
}
