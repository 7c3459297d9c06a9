/*
 * Opens sessions through the OkHttp extension function, sharing one client across every session it
 * opens; by default that client logs traffic and pings every ten seconds.
 */
package org.nortador.core.cloudclient

import okhttp3.OkHttpClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class OkhttpWebSocketSessionFactory(
    private val httpClient: OkHttpClient = defaultHttpClient(),
    private val log: Logger = LoggerFactory.getLogger(OkhttpWebSocketSessionFactory::class.java),
) : WebSocketSessionFactory {
    override suspend fun webSocketSession(requestBuilder: suspend RequestBuilder.() -> Unit): WebSocketSession {
        return httpClient.webSocketSession(requestBuilder, log)
    }
}
