/*
 * Stand-in for NewPipe Extractor's VideoStream: a progressive or video-only format, its URL
 * (content), pixel size and bitrate (0 when unknown).
 */
package org.schabi.newpipe.extractor.stream

class VideoStream(val content: String, val width: Int, val height: Int, val bitrate: Int)
