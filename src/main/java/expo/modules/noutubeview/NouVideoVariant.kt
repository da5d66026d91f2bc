/*
 * One quality of a video: its URL, height, bitrate and width.
 */
package expo.modules.noutubeview

data class NouVideoVariant(
    val url: String,
    val height: Int,
    val bitrate: Int,
    val width: Int
)
