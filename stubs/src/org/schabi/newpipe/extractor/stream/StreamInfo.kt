/*
 * Stand-in for NewPipe Extractor's StreamInfo for YouTube: getInfo fetches a watch page through the
 * downloader given to NewPipe.init, parses the ytInitialPlayerResponse JSON embedded in it into
 * title, uploader, thumbnails, progressive, video-only and audio streams and manifest URLs, and
 * lists the page's other watch links as related items.
 */
package org.schabi.newpipe.extractor.stream

import java.io.IOException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.exceptions.ExtractionException

class StreamInfo(
    val name: String,
    val uploaderName: String,
    val thumbnails: List<Image>,
    val videoStreams: List<VideoStream>,
    val videoOnlyStreams: List<VideoStream>,
    val audioStreams: List<AudioStream>,
    val hlsUrl: String,
    val dashMpdUrl: String,
    val languageInfo: Locale?,
    val relatedItems: List<InfoItem>
) {
    companion object {
        private val PLAYER_RESPONSE = Regex("""ytInitialPlayerResponse\s*=\s*\{""")
        /**
         * Related items here are every other watch link with an 11-character id found anywhere in
         * the page text, kept in page order without repeats. NewPipe Extractor instead reads them
         * from the page's structured initial data.
         */
        private val WATCH_ID = Regex("""/watch\?v=([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])""")
        private val URL_ID = Regex("""[?&]v=([A-Za-z0-9_-]{11})""")

        @JvmStatic
        @Throws(IOException::class, ExtractionException::class)
        fun getInfo(url: String): StreamInfo {
            // English UI text, so audio track names carry "original", "dubbed", ...
            val response = NewPipe.getDownloader().get(url, mapOf("Accept-Language" to listOf("en-US,en;q=0.9")))
            if (response.responseCode() >= 400) {
                throw ExtractionException("HTTP ${response.responseCode()} ${response.responseMessage()} for $url")
            }
            val page = response.responseBody()
            val player = playerResponse(page) ?: throw ExtractionException("No player response in $url")
            val playability = player.optJSONObject("playabilityStatus")
            val status = playability?.str("status").orEmpty()
            // Any status other than OK raises a plain ExtractionException here. NewPipe Extractor
            // raises more specific subclasses, such as ContentNotAvailableException.
            if (status.isNotEmpty() && status != "OK") {
                throw ExtractionException("Not playable ($status): ${playability?.str("reason").orEmpty()}")
            }
            val streaming = player.optJSONObject("streamingData")
                ?: throw ExtractionException("No streamingData in $url")
            val details = player.optJSONObject("videoDetails") ?: JSONObject()
            // Formats without a plain url, such as those YouTube hides behind signatureCipher, are
            // dropped here. NewPipe Extractor deciphers them instead.
            val adaptive = streaming.optJSONArray("adaptiveFormats").objects().filter { it.str("url").isNotEmpty() }
            val audio = adaptive.filter { it.str("mimeType").startsWith("audio/") }.map(::audioStream)
            val ownId = details.str("videoId").ifEmpty { URL_ID.find(url)?.groupValues?.get(1).orEmpty() }
            return StreamInfo(
                name = details.str("title"),
                uploaderName = details.str("author"),
                thumbnails = details.optJSONObject("thumbnail")?.optJSONArray("thumbnails").objects()
                    .filter { it.str("url").isNotEmpty() }
                    .map { Image(it.str("url"), it.optInt("height"), it.optInt("width")) },
                videoStreams = streaming.optJSONArray("formats").objects()
                    .filter { it.str("url").isNotEmpty() }
                    .map(::videoStream),
                videoOnlyStreams = adaptive.filter { it.str("mimeType").startsWith("video/") }.map(::videoStream),
                audioStreams = audio,
                hlsUrl = streaming.str("hlsManifestUrl"),
                dashMpdUrl = streaming.str("dashManifestUrl"),
                languageInfo = audio.firstOrNull { it.audioTrackType == AudioTrackType.ORIGINAL }?.audioLocale,
                relatedItems = WATCH_ID.findAll(page).map { it.groupValues[1] }
                    .filter { it != ownId }
                    .distinct()
                    .map { InfoItem("https://www.youtube.com/watch?v=$it") }
                    .toList()
            )
        }

        private fun playerResponse(page: String): JSONObject? {
            val match = PLAYER_RESPONSE.find(page) ?: return null
            return try {
                JSONTokener(page.substring(match.range.last)).nextValue() as? JSONObject
            } catch (e: JSONException) {
                throw ExtractionException("Malformed player response", e)
            }
        }

        private fun videoStream(f: JSONObject) =
            VideoStream(f.str("url"), f.optInt("width"), f.optInt("height"), f.optInt("bitrate"))

        private fun audioStream(f: JSONObject): AudioStream {
            val track = f.optJSONObject("audioTrack")
            val language = track?.str("id").orEmpty().substringBefore('.')
            val label = track?.str("displayName").orEmpty().lowercase()
            val type = when {
                track == null -> null
                "original" in label -> AudioTrackType.ORIGINAL
                "dubbed" in label -> AudioTrackType.DUBBED
                "descriptive" in label -> AudioTrackType.DESCRIPTIVE
                "secondary" in label -> AudioTrackType.SECONDARY
                else -> null
            }
            return AudioStream(
                f.str("url"),
                f.optInt("averageBitrate", f.optInt("bitrate")),
                language.takeIf { it.isNotEmpty() }?.let(Locale::forLanguageTag),
                type,
                track?.str("displayName")
            )
        }

        private fun JSONObject.str(key: String): String = opt(key) as? String ?: ""

        private fun JSONArray?.objects(): List<JSONObject> =
            if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
    }
}
