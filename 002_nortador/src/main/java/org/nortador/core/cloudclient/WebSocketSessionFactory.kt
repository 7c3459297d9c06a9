/*
 * Opens a WebSocket session from a request configured by the caller's suspend block.
 */
package org.nortador.core.cloudclient

public interface WebSocketSessionFactory {
    public suspend fun webSocketSession(requestBuilder: suspend RequestBuilder.() -> Unit): WebSocketSession
}
