/*
 * Stand-in for NewPipe Extractor's InfoItem: an item listed beside a stream, reduced to its URL.
 */
package org.schabi.newpipe.extractor

data class InfoItem(val url: String)
