/*
 * Stand-in for NewPipe Extractor's ReCaptchaException: the site asked for a human check at url.
 */
package org.schabi.newpipe.extractor.exceptions

class ReCaptchaException(message: String, val url: String) : ExtractionException(message)
