/*
 * Turns a YouTube URL into a playable NouResolvedStream holding video, audio and manifest URLs,
 * quality variants and a next video id. resolve first checks a ten-minute in-memory cache. It then
 * tries on-device extraction through NewPipe's StreamInfo, and only if that throws does it query
 * several Piped API instances in parallel, keeping the first good answer. Both paths choose
 * streams the same way: a video-only plus audio pair when both exist, otherwise one progressive
 * stream, capped at 720p where possible, with audio ranked by a weighted score. NewPipe is
 * initialized once per process with an OkHttp downloader, and all requests use whatever proxy
 * NouProxy.javaProxy returns.
 */
package expo.modules.noutubeview

import android.net.Uri
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.StreamInfo

object NouStreamResolver {
    /**
     * A resolved stream plus the wall-clock time it was stored, compared against CACHE_MAX_AGE_MS
     * on lookup.
     */
    private data class CachedStream(val stream: NouResolvedStream, val createdAtMs: Long)

    /**
     * 10 * 60 * 1000 = 600,000 ms. Expired entries are dropped only when the same key is looked up
     * again, and the map has no size limit.
     */
    private const val CACHE_MAX_AGE_MS = 10 * 60 * 1000L
    private val streamCache = ConcurrentHashMap<String, CachedStream>()

    /**
     * The order here does not pick the winner; whichever instance first returns a playable stream
     * is used.
     */
    private val pipedEndpoints = listOf(
        "https://pipedapi.kavin.rocks",
        "https://pipedapi.tokhmi.xyz",
        "https://pipedapi.moomoo.me",
        "https://pipedapi.syncpundit.io",
        "https://api-piped.mha.fi",
        "https://pipedapi.rivo.lol"
    )

    /**
     * Double-checked with newPipeLock so NewPipe.init runs at most once even when several resolves
     * start together.
     */
    private val newPipeInitialized = AtomicBoolean(false)
    private val newPipeLock = Any()

    fun resolve(
        url: String,
        preferredAudioLanguage: String = "",
        preferredAudioTrackName: String = "",
        preferOriginalAudio: Boolean = false
    ): NouResolvedStream {
        // Only the 11-character id matters from here on; any other URL parts are dropped except
        // the shorts check below.
        val id = extractVideoId(url) ?: throw Exception("No se pudo identificar el video")
        // Computed per call and applied with copy, so a cached entry made from a watch URL still
        // reports isShort correctly when reached through a shorts URL.
        val isShort = Uri.parse(url).path?.startsWith("/shorts/") == true
        // Only the base language is kept, e.g. "pt-BR" becomes "pt", because it is compared
        // against a locale's language code.
        val normalizedLanguage = preferredAudioLanguage.substringBefore('-').lowercase()
        val normalizedTrackName = preferredAudioTrackName.lowercase()
        // Example key: "<id>|es||false". Each audio preference gets its own entry for the same
        // video.
        val cacheKey = "$id|$normalizedLanguage|$normalizedTrackName|$preferOriginalAudio"
        val cached = streamCache[cacheKey]
        if (cached != null) {
            if (System.currentTimeMillis() - cached.createdAtMs <= CACHE_MAX_AGE_MS) {
                Log.i("NouNativePlayer", "Using cached stream for $id")
                return cached.stream.copy(isShort = isShort)
            }
            // The two-argument remove deletes only this exact stale entry, so a fresh one stored
            // meanwhile by another thread survives.
            streamCache.remove(cacheKey, cached)
        }
        val errors = mutableListOf<String>()

        try {
            // Stored without the shorts flag; the flag is applied only to the returned copy.
            val local = resolveLocally(id, normalizedLanguage, normalizedTrackName, preferOriginalAudio)
            streamCache[cacheKey] = CachedStream(local, System.currentTimeMillis())
            return local.copy(isShort = isShort)
        } catch (e: Exception) {
            errors.add("local ${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            Log.w("NouNativePlayer", "Local stream extraction failed", e)
        } catch (error: LinkageError) {
            errors.add("local ${error.javaClass.simpleName}: ${error.message.orEmpty()}")
            Log.w("NouNativePlayer", "Local extractor is incompatible with this Android runtime", error)
        }

        // Query the Piped instances in parallel and take the first successful answer.
        val executor = Executors.newFixedThreadPool(minOf(4, pipedEndpoints.size))
        // The pool has four threads for six endpoints, so the last two wait for a free thread.
        try {
            val tasks = pipedEndpoints.map {
                Callable { resolveWithPiped(it, id, normalizedLanguage, normalizedTrackName, preferOriginalAudio) }
            }
            
            // invokeAny returns the first task that completes without throwing. It throws
            // TimeoutException after 10 seconds, or ExecutionException if every task fails.
            val result = executor.invokeAny(tasks, 10, TimeUnit.SECONDS)
            streamCache[cacheKey] = CachedStream(result, System.currentTimeMillis())
            return result.copy(isShort = isShort)
        } catch (e: Exception) {
            errors.add("piped ${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            Log.w("NouNativePlayer", "All Piped resolvers failed", e)
        } finally {
            // shutdownNow interrupts tasks still running or queued once a winner exists or the
            // wait ends.
            executor.shutdownNow()
        }

        // errors holds the local failure and, if reached, the Piped failure, so the message names
        // each path's exception.
        throw Exception("No fue posible obtener el video. " + errors.takeLast(3).joinToString(" | "))
    }

    @Throws(Exception::class)
    private fun resolveLocally(
        id: String,
        preferredAudioLanguage: String,
        preferredAudioTrackName: String,
        preferOriginalAudio: Boolean
    ): NouResolvedStream {
        if (!newPipeInitialized.get()) {
            synchronized(newPipeLock) {
                if (!newPipeInitialized.get()) {
                    NewPipe.init(NouNewPipeDownloader())
                    newPipeInitialized.set(true)
                }
            }
        }

        // A blocking network call; every request it makes goes through NouNewPipeDownloader.
        val info = StreamInfo.getInfo("https://www.youtube.com/watch?v=$id")
        
        // Streams without a URL are dropped first. The highest audioStreamScore wins, and the
        // result is null if nothing remains.
        val audio = info.audioStreams
            .filter { !it.content.isNullOrBlank() }
            .maxByOrNull { stream ->
                audioStreamScore(
                    stream = stream,
                    preferredAudioLanguage = preferredAudioLanguage,
                    preferredAudioTrackName = preferredAudioTrackName,
                    preferOriginalAudio = preferOriginalAudio,
                    contentLanguage = info.languageInfo?.language.orEmpty(),
                    deviceLanguage = Locale.getDefault().language
                )
            }
            
        // Takes the tallest stream up to 720p. For heights [1080, 720, 480] that is 720. If all
        // are taller, e.g. [1440, 1080], it takes the shortest, 1080. If no height is known, it
        // takes the first stream with a URL.
        val progressive = info.videoStreams
            .filter { !it.content.isNullOrBlank() }
            .sortedByDescending { it.height }
            .firstOrNull { it.height in 1..720 }
            ?: info.videoStreams
                .filter { !it.content.isNullOrBlank() && it.height > 0 }
                .minByOrNull { it.height }
            ?: info.videoStreams.firstOrNull { !it.content.isNullOrBlank() }
            
        val videoOnlyCandidates = info.videoOnlyStreams
            .filter { !it.content.isNullOrBlank() }
        // The same height rule as for progressive streams, applied to video-only streams.
        val videoOnly = videoOnlyCandidates
            .sortedByDescending { it.height }
            .firstOrNull { it.height in 1..720 }
            ?: videoOnlyCandidates
                .filter { it.height > 0 }
                .minByOrNull { it.height }
            ?: videoOnlyCandidates.firstOrNull()
            
        val separate = videoOnly != null && audio != null
        // Without a separate video/audio pair, fall back to the progressive stream alone.
        val useProgressive = !separate && progressive != null
        val selectedVideo = if (useProgressive) progressive else videoOnly
        // Variants come from the same family as the chosen video, so they can be swapped in
        // without changing the audio setup.
        val variantSource = if (separate) info.videoOnlyStreams else info.videoStreams
        // Keeps one stream per height, the one with the highest bitrate, sorted from lowest to
        // highest. Two 720p streams at 1.5M and 2.5M leave only the 2.5M one.
        val variants = variantSource
            .filter { !it.content.isNullOrBlank() && it.height > 0 }
            .groupBy { it.height }
            .mapNotNull { (height, streams) ->
                streams.maxByOrNull { it.bitrate }?.let {
                    NouVideoVariant(it.content, height, it.bitrate, it.width)
                }
            }
            .sortedBy { it.height }
            .ifEmpty {
                // If no stream reports a height, the selected video becomes the only variant,
                // provided its own height is known.
                selectedVideo?.takeIf { it.height > 0 && !it.content.isNullOrBlank() }?.let {
                    listOf(NouVideoVariant(it.content, it.height, it.bitrate, it.width))
                }.orEmpty()
            }

        val selectedAudioTrackType = audio?.audioTrackType
        val selectedAudioLocale = audio?.audioLocale?.toLanguageTag().orEmpty()
        val selectedAudioBitrate = audio?.averageBitrate ?: 0
        val selectedVideoHeight = selectedVideo?.height ?: 0
        val selectedVideoBitrate = selectedVideo?.bitrate ?: 0
        Log.i(
            "NouNativePlayer",
            "Selected local audio type=$selectedAudioTrackType locale=$selectedAudioLocale bitrate=$selectedAudioBitrate; video=${selectedVideoHeight}p bitrate=$selectedVideoBitrate separate=$separate"
        )

        // If isPlayable is false, the throw makes resolve move on to Piped. Audio is left out
        // whenever the progressive stream is used, and the thumbnail is the tallest one offered.
        return NouResolvedStream(
            videoId = id,
            title = info.name.orEmpty(),
            author = info.uploaderName.orEmpty(),
            thumbnailUrl = info.thumbnails.maxByOrNull { it.height }?.url,
            videoUrl = selectedVideo?.content,
            audioUrl = if (useProgressive) null else audio?.content,
            hlsUrl = info.hlsUrl.orEmpty().takeIf { it.isNotBlank() },
            dashUrl = info.dashMpdUrl.orEmpty().takeIf { it.isNotBlank() },
            source = "local",
            videoVariants = variants,
            nextVideoId = info.relatedItems
                .firstNotNullOfOrNull { extractVideoId(it.url) }
        ).also { if (!it.isPlayable()) throw Exception("El extractor local no devolvio streams compatibles") }
    }

    /**
     * The weights form tiers, led by the preferred track name (20,000,000) when the caller gives
     * one. With a preferred language of "es", a Spanish DUBBED track with a
     * device language of es and bitrate 128000 scores 10,000,000 + 2,000,000 + 100,000 + 128,000 =
     * 12,228,000. An English ORIGINAL track at 160000, when English is the content language,
     * scores 4,000,000 + 200,000 + 160,000 = 4,360,000. Bitrate is added last.
     */
    private fun audioStreamScore(
        stream: AudioStream,
        preferredAudioLanguage: String,
        preferredAudioTrackName: String,
        preferOriginalAudio: Boolean,
        contentLanguage: String,
        deviceLanguage: String
    ): Int {
        val locale = stream.audioLocale?.language.orEmpty()
        val explicitLanguageMatch = preferredAudioLanguage.isNotBlank() && locale.equals(preferredAudioLanguage, true)
        val explicitTrackMatch = preferredAudioTrackName.isNotBlank() && stream.audioTrackName.equals(preferredAudioTrackName, true)
        return (if (explicitTrackMatch) 20_000_000 else 0) +
            (if (explicitLanguageMatch) 10_000_000 else 0) +
            (if (preferOriginalAudio && stream.audioTrackType == AudioTrackType.ORIGINAL) 8_000_000 else 0) +
            audioTrackTypeScore(stream.audioTrackType) +
            audioLocaleScore(locale, contentLanguage, deviceLanguage) +
            stream.averageBitrate.coerceAtLeast(0)
    }

    /**
     * A track with no type ranks between ORIGINAL and DUBBED. DESCRIPTIVE adds nothing.
     */
    private fun audioTrackTypeScore(type: AudioTrackType?): Int {
        return when (type) {
            AudioTrackType.ORIGINAL -> 4_000_000
            null -> 3_000_000
            AudioTrackType.DUBBED -> 2_000_000
            AudioTrackType.SECONDARY -> 1_000_000
            AudioTrackType.DESCRIPTIVE -> 0
        }
    }

    /**
     * The content's own language beats the device language. A track with no locale never gets
     * either bonus.
     */
    private fun audioLocaleScore(locale: String, contentLanguage: String, deviceLanguage: String): Int {
        if (locale.isBlank()) return 0
        return when {
            contentLanguage.isNotBlank() && locale.equals(contentLanguage, true) -> 200_000
            deviceLanguage.isNotBlank() && locale.equals(deviceLanguage, true) -> 100_000
            else -> 0
        }
    }

    @Throws(Exception::class)
    private fun resolveWithPiped(
        endpoint: String,
        id: String,
        preferredAudioLanguage: String,
        preferredAudioTrackName: String,
        preferOriginalAudio: Boolean
    ): NouResolvedStream {
        // A GET to the instance's streams endpoint for this id. Timeouts and the proxy come from
        // openConnection.
        val connection = openConnection("$endpoint/streams/$id", "GET", emptyMap(), null)
        val status = connection.responseCode
        // The body is read before disconnect, since disconnecting closes the stream. Error bodies
        // are read too, but a non-2xx status still throws below.
        val body = readBody(connection, status)
        connection.disconnect()
        
        if (status !in 200..299) throw Exception("HTTP $status")
        
        val json = JSONObject(body)
        val videos = json.optJSONArray("videoStreams") ?: JSONArray()
        val audios = json.optJSONArray("audioStreams") ?: JSONArray()
        // Piped streams are plain JSON objects, so the selection rules are rebuilt here over their
        // fields.
        val audio = bestAudio(audios, preferredAudioLanguage, preferredAudioTrackName, preferOriginalAudio)
        val progressive = bestVideo(videos, false, 720)
        val videoOnly = bestVideo(videos, true, 720)
        val separate = videoOnly != null && audio != null
        // Without a separate video/audio pair, fall back to the progressive stream alone.
        val useProgressive = !separate && progressive != null
        val selectedVideo = if (useProgressive) progressive else videoOnly
        // Audio is dropped with the progressive stream, matching the local path.
        val selectedAudio = if (useProgressive) null else audio
        
        return NouResolvedStream(
            videoId = id,
            title = json.optString("title"),
            author = json.optString("uploader"),
            thumbnailUrl = json.optString("thumbnailUrl").takeIf { it.isNotBlank() },
            videoUrl = selectedVideo?.optString("url")?.takeIf { it.isNotBlank() },
            audioUrl = selectedAudio?.optString("url")?.takeIf { it.isNotBlank() },
            hlsUrl = json.optString("hls").takeIf { it.isNotBlank() },
            dashUrl = json.optString("dash").takeIf { it.isNotBlank() },
            source = "piped:${Uri.parse(endpoint).host}",
            videoVariants = videos.objects()
                .filter { it.optString("url").isNotBlank() && it.optBoolean("videoOnly", false) == separate }
                .groupBy { pipedHeight(it) }
                .mapNotNull { (height, streams) ->
                    streams.maxByOrNull { it.optInt("bitrate", 0) }?.let {
                        // The height is the grouping key, so a stream whose height came from its
                        // quality label keeps that parsed value.
                        NouVideoVariant(it.optString("url"), height, it.optInt("bitrate", 0), it.optInt("width", 0))
                    }
                }
                .filter { it.height > 0 }
                .sortedBy { it.height }
                .ifEmpty {
                    // Used when no stream in the family has a known height; the selected video
                    // stands alone if its height and URL are known.
                    val fallback = selectedVideo
                    val fallbackHeight = fallback?.let { pipedHeight(it) } ?: 0
                    val fallbackUrl = fallback?.optString("url").orEmpty()
                    if (fallback != null && fallbackHeight > 0 && fallbackUrl.isNotBlank()) {
                        listOf(
                            NouVideoVariant(
                                fallbackUrl,
                                fallbackHeight,
                                fallback.optInt("bitrate", 0),
                                fallback.optInt("width", 0)
                            )
                        )
                    } else {
                        emptyList()
                    }
                },
            nextVideoId = json.optJSONArray("relatedStreams")?.let { related ->
                for (i in 0 until related.length()) {
                    // Entries that are not objects are skipped. An object without "url" yields an
                    // empty string, which extractVideoId rejects unless an id can be found in it.
                    val url = related.optJSONObject(i)?.optString("url") ?: continue
                    val nextId = extractVideoId(url)
                    // return@let ends the scan at the first related item that yields an id.
                    if (nextId != null) return@let nextId
                }
                null
            }
        ).also { if (!it.isPlayable()) throw Exception(json.optString("message", "La instancia no devolvio streams")) }
    }

    /**
     * The numeric "height" field wins. When it is missing, the height is parsed from "quality",
     * e.g. "480p" gives 480.
     */
    private fun pipedHeight(stream: JSONObject): Int {
        return stream.optInt("height", qualityHeight(stream.optString("quality")))
    }

    /**
     * The same rule as the local selection: the tallest stream up to maxHeight, otherwise the
     * shortest known height. It returns null if no matching stream has a height, because there is
     * no "first available" tier here.
     */
    private fun bestVideo(items: JSONArray, videoOnly: Boolean, maxHeight: Int): JSONObject? {
        return items.objects()
            .filter { it.optBoolean("videoOnly", false) == videoOnly && it.optString("url").isNotBlank() }
            .sortedByDescending { pipedHeight(it) }
            .firstOrNull { pipedHeight(it) in 1..maxHeight }
            ?: items.objects()
                .filter {
                    it.optBoolean("videoOnly", false) == videoOnly &&
                        it.optString("url").isNotBlank() &&
                        pipedHeight(it) > 0
                }
                .minByOrNull { pipedHeight(it) }
    }

    /**
     * The content language is passed blank, so only a match with the device language earns a
     * locale bonus. A locale like "en-US" is cut to "en" before comparing.
     */
    private fun bestAudio(items: JSONArray, preferredAudioLanguage: String, preferredAudioTrackName: String, preferOriginalAudio: Boolean): JSONObject? {
        val deviceLanguage = Locale.getDefault().language
        return items.objects()
            .filter { it.optString("url").isNotBlank() }
            .maxByOrNull { stream ->
                val locale = stream.optString("audioTrackLocale").substringBefore('-')
                val trackType = stream.optString("audioTrackType")
                val explicitLanguageMatch = preferredAudioLanguage.isNotBlank() && locale.equals(preferredAudioLanguage, true)
                val isOriginalAudio = preferOriginalAudio && trackType.equals("ORIGINAL", true)
                val explicitTrackMatch = preferredAudioTrackName.isNotBlank() && stream.optString("audioTrackName").equals(preferredAudioTrackName, true)
                (if (explicitTrackMatch) 20_000_000 else 0) +
                    (if (explicitLanguageMatch) 10_000_000 else 0) +
                    (if (isOriginalAudio) 8_000_000 else 0) +
                    pipedAudioTrackTypeScore(trackType) +
                    audioLocaleScore(locale, contentLanguage = "", deviceLanguage = deviceLanguage) +
                    stream.optInt("bitrate", 0).coerceAtLeast(0)
            }
    }

    /**
     * Unrecognized type strings get 500,000, above DESCRIPTIVE but below SECONDARY. Comparison
     * ignores case.
     */
    private fun pipedAudioTrackTypeScore(type: String): Int {
        return when (type.uppercase()) {
            "ORIGINAL" -> 4_000_000
            "DUBBED" -> 2_000_000
            "SECONDARY" -> 1_000_000
            "DESCRIPTIVE" -> 0
            "" -> 3_000_000
            else -> 500_000
        }
    }

    /**
     * Takes the first run of three or four digits: "720p60" gives 720, "1440p" gives 1440, and ""
     * gives 0, which callers treat as unknown.
     */
    private fun qualityHeight(quality: String): Int {
        val digits = Regex("(\\d{3,4})").find(quality)?.groupValues?.get(1)?.toIntOrNull()
        return digits ?: 0
    }

    /**
     * Non-object array elements are silently skipped.
     */
    private fun JSONArray.objects(): List<JSONObject> {
        return (0 until length()).mapNotNull { optJSONObject(it) }
    }

    /**
     * Checks in order: a youtu.be path, the v query parameter, then a shorts, embed or live path
     * segment. Each check accepts only exactly 11 characters. The regex is a last resort for
     * strings that Uri does not split as expected.
     */
    private fun extractVideoId(value: String): String? {
        val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return null
        if (uri.host == "youtu.be") return uri.pathSegments.firstOrNull()?.takeIf { it.length == 11 }
        uri.getQueryParameter("v")?.takeIf { it.length == 11 }?.let { return it }
        val segments = uri.pathSegments
        val marker = segments.indexOfFirst { it == "shorts" || it == "embed" || it == "live" }
        // Once a marker segment is found, the result depends on that segment alone, and the regex
        // is not tried.
        if (marker >= 0) return segments.getOrNull(marker + 1)?.takeIf { it.length == 11 }
        return Regex("""(?:v=|youtu\.be/|shorts/|embed/)([A-Za-z0-9_-]{11})""").find(value)?.groupValues?.get(1)
    }

    /**
     * Connect times out after 6 seconds and reads after 10, and redirects are followed. Extra
     * headers are added after the fixed User-Agent.
     */
    @Throws(IOException::class)
    private fun openConnection(url: String, method: String, headers: Map<String, List<String>>, data: ByteArray?): HttpURLConnection {
        val javaUrl = URL(url)
        val proxy = NouProxy.javaProxy()
        val connection = (if (proxy != null) javaUrl.openConnection(proxy) else javaUrl.openConnection()) as HttpURLConnection
        connection.connectTimeout = 6_000
        connection.readTimeout = 10_000
        connection.instanceFollowRedirects = true
        connection.requestMethod = method
        connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:135.0) Gecko/20100101 Firefox/135.0"
        )
        headers.forEach { (name, values) ->
            values.forEach { connection.addRequestProperty(name, it) }
        }
        // Writing the body sends the request, so this must come after every header is set.
        if (data != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(data) }
        }
        return connection
    }

    @Throws(IOException::class)
    private fun readBody(connection: HttpURLConnection, status: Int): String {
        // The choice of stream follows the status. A missing error stream gives an empty string
        // rather than null.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }

    /**
     * Adapts NewPipe's request and response types to OkHttp.
     */
    private class NouNewPipeDownloader : Downloader() {
        /**
         * The proxy is read again for each request, so one that the settings set after the single
         * NewPipe.init still applies.
         */
        private val client = OkHttpClient()

        @Throws(IOException::class, ReCaptchaException::class)
        override fun execute(request: Request): Response {
            val requestBuilder = okhttp3.Request.Builder()
                .method(request.httpMethod(), request.dataToSend()?.toRequestBody())
                .url(request.url())
                .addHeader(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:135.0) Gecko/20100101 Firefox/135.0"
                )
            // Removing first lets NewPipe's own headers replace the default User-Agent instead of
            // being sent alongside it.
            for ((name, values) in request.headers()) {
                requestBuilder.removeHeader(name)
                for (value in values) requestBuilder.addHeader(name, value)
            }
            val response = client.newBuilder().proxy(NouProxy.javaProxy()).build()
                .newCall(requestBuilder.build()).execute()
            // A 429 status is turned into ReCaptchaException. The response is closed first,
            // because it is not read.
            if (response.code == 429) {
                response.close()
                throw ReCaptchaException("YouTube solicito verificacion", request.url())
            }
            // use closes the response after the body is read into a string, which the returned
            // Response keeps.
            return response.use {
                Response(
                    it.code,
                    it.message,
                    it.headers.toMultimap(),
                    it.body?.string().orEmpty(),
                    it.request.url.toString()
                )
            }
        }
    }
}
