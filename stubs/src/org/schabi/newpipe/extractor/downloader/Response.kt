/*
 * Stand-in for NewPipe Extractor's Response: what Downloader.execute returns, the status, headers,
 * body text and the URL finally reached after redirects.
 */
package org.schabi.newpipe.extractor.downloader

class Response(
    private val responseCode: Int,
    private val responseMessage: String,
    private val responseHeaders: Map<String, List<String>>,
    private val responseBody: String,
    private val latestUrl: String
) {
    fun responseCode(): Int = responseCode
    fun responseMessage(): String = responseMessage
    fun responseHeaders(): Map<String, List<String>> = responseHeaders
    fun responseBody(): String = responseBody
    fun latestUrl(): String = latestUrl
}
