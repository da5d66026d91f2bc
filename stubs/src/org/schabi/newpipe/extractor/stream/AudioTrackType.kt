/*
 * Stand-in for NewPipe Extractor's AudioTrackType: the role of an audio track among a video's
 * several audio tracks.
 */
package org.schabi.newpipe.extractor.stream

enum class AudioTrackType { ORIGINAL, DUBBED, DESCRIPTIVE, SECONDARY }
