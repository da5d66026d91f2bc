/*
 * Expo record of proxy and ad-blocking options; keys absent from the passed object keep these
 * defaults.
 */
package expo.modules.noutubeview

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class NouSettings : Record {
    @Field
    val proxyEnabled: Boolean = false

    @Field
    val proxyType: String = "http"

    @Field
    val proxyHost: String = ""

    /**
     * Kept as a string; nothing here parses or range-checks it.
     */
    @Field
    val proxyPort: String = ""

    @Field
    val blockAds: Boolean = true
}
