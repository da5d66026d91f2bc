/*
 * Stand-in for NewPipe Extractor's ExtractionException: raised when a page cannot be turned into
 * stream information.
 */
package org.schabi.newpipe.extractor.exceptions

open class ExtractionException(message: String, cause: Throwable? = null) : Exception(message, cause)
