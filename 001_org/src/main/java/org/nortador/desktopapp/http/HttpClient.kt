/*
 * Builds a Ktor client configuration block. Responses that are not successful throw, and JSON
 * bodies are decoded with unknown keys ignored. Headers are logged, a single timeout covers the
 * socket, request and connect phases, and metrics are recorded. The proxy is detected each time
 * the block runs and is set on the engine only when one is found.
 */
package org.nortador.desktopapp.http

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.http
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import mu.KotlinLogging

fun httpClientConfig(currentTimeout: Long, getProxyConfiguration: GetProxyConfiguration): HttpClientConfig<*>.() -> Unit = {
    expectSuccess = true
    install(ContentNegotiation) {
        json(Json { ignoreUnknownKeys = true })
    }
    install(Logging) {
        // Headers are logged, but not the value of the Authorization header, which carries the
        // access token.
        sanitizeHeader { header -> header.equals(HttpHeaders.Authorization, ignoreCase = true) }
    }

    install(HttpTimeout) {
        // The value is in milliseconds, so 30000 allows 30 seconds for each phase.
        socketTimeoutMillis = currentTimeout
        requestTimeoutMillis = currentTimeout
        connectTimeoutMillis = currentTimeout
    }
    install(KtorClientMicrometerMetrics)

    val httpProxyConfiguration = getProxyConfiguration.detectProxyForUrl("https://*.desktopassist.example")
    if (httpProxyConfiguration != null) {
        KotlinLogging.logger { }.debug { "Configuring HttpClient proxy with host: ${httpProxyConfiguration.host} port: ${httpProxyConfiguration.port}" }
        this.engine {
            // Only an HTTP proxy URL is built, from the detected host and port.
            proxy = ProxyBuilder.http("http://${httpProxyConfiguration.host}:${httpProxyConfiguration.port}/")
        }
    }
}
