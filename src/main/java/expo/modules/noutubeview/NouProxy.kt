/*
 * Holds the settings that the view's prop last set and turns their proxy fields into the
 * java.net.Proxy that every resolver request goes through. proxyPort arrives as a string and is
 * parsed here: "8080" gives 8080, while "", "80a" or "70000" give no proxy at all.
 */
package expo.modules.noutubeview

import java.net.InetSocketAddress
import java.net.Proxy

internal object NouProxy {
    @Volatile var settings: NouSettings? = null

    fun javaProxy(): Proxy? {
        val settings = settings?.takeIf { it.proxyEnabled } ?: return null
        val host = settings.proxyHost.trim().takeIf { it.isNotEmpty() } ?: return null
        val port = settings.proxyPort.trim().toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        val type = if (settings.proxyType.equals("socks", true)) Proxy.Type.SOCKS else Proxy.Type.HTTP
        return Proxy(type, InetSocketAddress.createUnresolved(host, port))
    }
}
