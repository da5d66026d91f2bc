/*
 * NouStreamResolver.resolve against stand-in watch pages and Piped answers under the code's own
 * host names: local extraction and its selection rules, the cache, the parallel Piped fallback and
 * the combined error.
 */
package expo.modules.noutubeview

import example.media
import example.pipedAnswer
import example.watchPage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServers
import standin.StandInServers.Answer

@RunWith(RobolectricTestRunner::class)
class StreamResolverTest {
    private val servers = StandInServers()
    /**
     * This is a live map. Putting or clearing an entry changes at once what GET /watch answers for
     * that id, and an id with no entry gets 404.
     */
    private val pages = servers.watchPages

    @After
    fun close() = servers.close()

    private fun watch(id: String) = "https://www.youtube.com/watch?v=$id"

    @Test
    fun localExtractionPairsVideoOnlyAndAudioUpTo720p() {
        // The keys are audio track ids. The part before the dot is the language that a preferred
        // language such as "es-ES" is matched against.
        val audio = mapOf("es.4" to "Spanish dubbed", "en.4" to "English original")
        pages["localPick01"] = watchPage("localPick01", listOf(360, 720), listOf(480, 720, 1080), audio, listOf("nextVideo01"))
        val stream = NouStreamResolver.resolve(watch("localPick01"))
        // The 1080 video-only stream is passed over for 720, and the English track labelled
        // original is the default audio.
        assertEquals(media("localPick01", "v720"), stream.videoUrl)
        assertEquals(media("localPick01", "a-en.4"), stream.audioUrl)
        assertEquals(listOf(480, 720, 1080), stream.videoVariants.map { it.height })
        assertEquals("local", stream.source)
        assertEquals("Video localPick01", stream.title)
        assertEquals("nextVideo01", stream.nextVideoId)
        assertEquals(media("localPick01", "a-es.4"), NouStreamResolver.resolve(watch("localPick01"), preferredAudioLanguage = "es-ES").audioUrl)
        // The track name is matched ignoring case, so "spanish DUBBED" picks the "Spanish dubbed"
        // track.
        assertEquals(media("localPick01", "a-es.4"), NouStreamResolver.resolve(watch("localPick01"), preferredAudioTrackName = "spanish DUBBED").audioUrl)

        // With no video-only streams, a progressive stream is played alone with no separate audio.
        // Here 1080 is taken over 1440, and the variants come back sorted ascending.
        pages["progOnly001"] = watchPage("progOnly001", listOf(1440, 1080), emptyList(), audio)
        val progressive = NouStreamResolver.resolve(watch("progOnly001"))
        assertEquals(media("progOnly001", "p1080"), progressive.videoUrl)
        assertNull(progressive.audioUrl)
        assertEquals(listOf(1080, 1440), progressive.videoVariants.map { it.height })
    }

    @Test
    fun cachedStreamKeepsTheShortsFlagOfEachUrl() {
        pages["cacheShort1"] = watchPage("cacheShort1", listOf(360), emptyList(), emptyMap())
        assertTrue(NouStreamResolver.resolve("https://www.youtube.com/shorts/cacheShort1").isShort)
        // Once the page is gone, a new fetch would get 404, so the next resolve can only succeed
        // from the cache.
        pages.clear()
        val cached = NouStreamResolver.resolve(watch("cacheShort1"))
        assertEquals(false, cached.isShort)
        assertEquals(media("cacheShort1", "p360"), cached.videoUrl)
        // A single /watch request shows the second resolve never reached the server.
        assertEquals(1, servers.calls("/watch").size)
    }

    @Test
    fun pipedAnswersWhenLocalExtractionFails() {
        // This dubbed track is added after the answer's default audio, so it is chosen only when
        // asked for by name.
        val dubbed = JSONObject().put("url", media("pipedOnly01", "piped-a-es")).put("bitrate", 96_000).put("audioTrackName", "Spanish dubbed")
        val answer = JSONObject(pipedAnswer("pipedOnly01", listOf(360), listOf(480, 720, 1080), "nextVideo02"))
        answer.getJSONArray("audioStreams").put(dubbed)
        servers.route("/streams/pipedOnly01") { Answer(200, answer.toString()) }
        // No watch page is held for this id, so local extraction gets 404 and only the routed
        // Piped answer can succeed.
        val stream = NouStreamResolver.resolve("https://youtu.be/pipedOnly01")
        assertTrue(stream.source.startsWith("piped:"))
        assertEquals(media("pipedOnly01", "piped-v720"), stream.videoUrl)
        assertEquals(media("pipedOnly01", "piped-a"), stream.audioUrl)
        assertEquals(listOf(480, 720, 1080), stream.videoVariants.map { it.height })
        assertEquals("nextVideo02", stream.nextVideoId)
        assertEquals(media("pipedOnly01", "piped-a-es"), NouStreamResolver.resolve("https://youtu.be/pipedOnly01", preferredAudioTrackName = "Spanish dubbed").audioUrl)
    }

    @Test
    fun failureNamesEachPath() {
        // Neither a watch page nor a Piped route exists for this id, so both paths fail and the
        // message must report each one.
        val error = runCatching { NouStreamResolver.resolve(watch("missingVid1")) }.exceptionOrNull()!!
        assertTrue(error.message!!, error.message!!.startsWith("No fue posible obtener el video. local "))
        assertTrue(error.message!!, " | piped " in error.message!!)
        assertEquals("No se pudo identificar el video", runCatching { NouStreamResolver.resolve("https://example.com/") }.exceptionOrNull()?.message)
    }
}
