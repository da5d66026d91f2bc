/*
 * Stand-in for NewPipe Extractor's Response: what Downloader.execute returns. StreamInfo reads the
 * status and the body text; the headers and the URL reached after redirects are taken and not kept.
 */
package org.schabi.newpipe.extractor.downloader

@Suppress("UNUSED_PARAMETER")
class Response(
    private val responseCode: Int,
    private val responseMessage: String,
    responseHeaders: Map<String, List<String>>,
    private val responseBody: String,
    latestUrl: String
) {
    fun responseCode(): Int = responseCode
    fun responseMessage(): String = responseMessage
    fun responseBody(): String = responseBody
}
