/*
 * Picks an HTTP proxy host and port for a URL: first from the override string returned by the
 * injected lambda, otherwise from the JVM system proxy settings through ProxySelector. A blank
 * override turns the proxy off, while a malformed override is ignored and system detection runs
 * instead. Null is returned whenever no usable HTTP proxy is found, including direct-connection
 * and SOCKS-only setups.
 */
package org.nortador.desktopapp.http

import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import mu.KotlinLogging

/**
 * Detects the proxy configuration to use for the HttpClient
 */
class GetProxyConfiguration(
    val getProxyOverrideConfig: () -> String? = { System.getenv("nortador_httpOverrideProxy") }
) {
    data class HttpProxyConfiguration(
        val host: String,
        val port: Int,
    )

    private val logger = KotlinLogging.logger { }
    fun detectProxyForUrl(urlGlob: String): HttpProxyConfiguration? {
        // check if override exists
        val override = getProxyOverrideConfig()

        if (override != null) {
            // a blank override disables the proxy
            if (override.isBlank()) {
                return null
            }

            // With limit = 2, any further colons stay in the port part, so "h:1:2" gives port
            // "1:2", which fails toIntOrNull and falls through to system detection.
            val split = override.split(':', limit = 2)
            if (split.size == 2) {
                val host = split[0]
                val port = split[1].toIntOrNull()
                // "proxy:8080" yields host proxy and port 8080, while "proxy:70000" or ":8080"
                // falls through to system detection.
                if (host.isNotEmpty() && port != null && port < 65536) {
                    return HttpProxyConfiguration(host, port)
                }
            }
        }

        // modify java.net.useSystemProxies to true to make ProxySelector read from the system
        System.setProperty("java.net.useSystemProxies", "true")
        // get proxy using ProxySelector
        val proxies = ProxySelector.getDefault().select(URI(urlGlob))
        // if we have more than one proxy, we're going to use the first http proxy in the list
        val httpProxies = proxies?.filter { proxy -> proxy.type() == Proxy.Type.HTTP }
        val socksProxies = proxies?.filter { proxy -> proxy.type() == Proxy.Type.SOCKS }
        val directConnection = proxies?.filter { proxy -> proxy.type() == Proxy.Type.DIRECT }
        // A null proxy list makes this comparison false, so the branch is skipped and the
        // firstOrNull check below returns null.
        if (httpProxies?.isEmpty() == true) {
            if ((directConnection?.size ?: 0) == 0) {
                logger.error {
                    "No HTTP proxy nor direct connection available. " + when {
                        socksProxies?.isEmpty() == true -> "No socks proxy/ies are available, but they will not be supported."
                        else -> "Socks proxy/ies are available but they are not supported."
                    }
                }
                return null
            }
            logger.debug {
                "Direct connection detected (no HTTP nor socks proxy found)"
            }
            return null
        }
        val proxy = httpProxies?.firstOrNull() ?: return null
        // Without an InetSocketAddress there is no host and port to report.
        if (proxy.address() !is InetSocketAddress) {
            return null
        }

        // hostName may do a reverse DNS lookup when the address holds only an IP.
        val address = proxy.address() as InetSocketAddress
        logger.debug { "Found proxy with host: ${address.hostName} port: ${address.port}" }
        return HttpProxyConfiguration(
            host = address.hostName,
            port = address.port,
        )
    }

}
