/*
 * Stand-in for NewPipe Extractor's AudioStream: an audio-only format, its URL (content), bitrate,
 * and the language, role and name of its track when the video has several.
 */
package org.schabi.newpipe.extractor.stream

import java.util.Locale

class AudioStream(
    val content: String,
    val averageBitrate: Int,
    val audioLocale: Locale?,
    val audioTrackType: AudioTrackType?,
    val audioTrackName: String?
)
