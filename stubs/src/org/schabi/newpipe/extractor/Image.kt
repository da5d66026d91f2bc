/*
 * Stand-in for NewPipe Extractor's Image: one thumbnail of a stream, its URL and pixel size (0 when
 * unknown).
 */
package org.schabi.newpipe.extractor

data class Image(val url: String, val height: Int, val width: Int)
