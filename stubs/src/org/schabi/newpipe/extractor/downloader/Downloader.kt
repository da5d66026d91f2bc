/*
 * Stand-in for NewPipe Extractor's Downloader: the app supplies execute, which performs one HTTP
 * request; get builds a GET Request for it.
 */
package org.schabi.newpipe.extractor.downloader

import java.io.IOException
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException

abstract class Downloader {
    @Throws(IOException::class, ReCaptchaException::class)
    fun get(url: String, headers: Map<String, List<String>> = emptyMap()): Response =
        execute(Request("GET", url, headers, null))

    @Throws(IOException::class, ReCaptchaException::class)
    abstract fun execute(request: Request): Response
}
