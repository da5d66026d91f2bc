/*
 * Stand-in for NewPipe Extractor's Request: the method, URL, headers and optional body of one HTTP
 * request handed to Downloader.execute.
 */
package org.schabi.newpipe.extractor.downloader

class Request(
    private val httpMethod: String,
    private val url: String,
    private val headers: Map<String, List<String>>,
    private val dataToSend: ByteArray?
) {
    fun httpMethod(): String = httpMethod
    fun url(): String = url
    fun headers(): Map<String, List<String>> = headers
    fun dataToSend(): ByteArray? = dataToSend
}
