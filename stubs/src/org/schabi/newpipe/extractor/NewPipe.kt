/*
 * Stand-in for NewPipe Extractor's NewPipe: keeps the Downloader registered by init, through which
 * StreamInfo.getInfo makes its requests.
 */
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader

object NewPipe {
    @Volatile
    private var downloader: Downloader? = null

    @JvmStatic
    fun init(downloader: Downloader) {
        this.downloader = downloader
    }

    @JvmStatic
    fun getDownloader(): Downloader =
        downloader ?: throw IllegalStateException("NewPipe.init has not been called")
}
