/*
 * Adapts the app's proxy lookup to the diagnostics ProxyConfigurationProvider by copying host and
 * port into its HttpProxyConfiguration type.
 */
package org.nortador.desktopapp.checker.providers

import org.nortador.desktopapp.http.GetProxyConfiguration
import org.nortador.diagnostics.network.ProxyConfigurationProvider

internal class OriginProxyConfigurationProvider(
    private val getProxyConfiguration: GetProxyConfiguration
) : ProxyConfigurationProvider() {

    override fun detectProxyForUrl(urlGlob: String): HttpProxyConfiguration? {
        // When no proxy is found for the URL, this returns null unchanged.
        return getProxyConfiguration.detectProxyForUrl(urlGlob)?.let {
            HttpProxyConfiguration(
                host = it.host,
                port = it.port
            )
        }
    }
}
