package org.nortador.diagnostics.network

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI

/**
 * Tells the network checkers which HTTP proxy, if any, to use for a url; they then connect
 * through it the way the app does.
 */
abstract class ProxyConfigurationProvider {

    /**
     * The host and port of an HTTP proxy, turned into a Proxy.Type.HTTP address.
     */
    data class HttpProxyConfiguration(
        val host: String,
        val port: Int,
    )

    /**
     * Null when the url is reached directly.
     */
    abstract fun detectProxyForUrl(urlGlob: String): HttpProxyConfiguration?

    /**
     * Opens a connection to [url] through the detected proxy, with both timeouts set to
     * [timeoutMillis]. Nothing is sent until the caller reads the response.
     */
    fun openConnection(url: String, timeoutMillis: Int): HttpURLConnection {
        /**
         * The whole url is passed as the glob.
         */
        val proxy = detectProxyForUrl(url)
            ?.let { Proxy(Proxy.Type.HTTP, InetSocketAddress(it.host, it.port)) }
            ?: Proxy.NO_PROXY
        return (URI(url).toURL().openConnection(proxy) as HttpURLConnection).apply {
            connectTimeout = timeoutMillis
            readTimeout = timeoutMillis
            // Redirects are not followed, so a 3xx from the first host is taken as its answer and
            // no other host is contacted.
            instanceFollowRedirects = false
        }
    }
}
