/*
 * Wraps an open OkHttp WebSocket as a WebSocketSession. The socket listener feeds incoming text
 * into the shared flow and completes the close-reason deferred, and awaitClose suspends on that
 * deferred.
 */
package org.nortador.core.cloudclient

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.WebSocket
import org.slf4j.Logger

data class OkhttpWebSocketSession(
    val webSocket: WebSocket,
    val incomingToProcess: MutableSharedFlow<String>,
    val closeReasonRef: CompletableDeferred<CloseReason>,
    val log: Logger,
) : WebSocketSession {
    override val incoming: SharedFlow<String> = incomingToProcess.asSharedFlow()

    override suspend fun send(content: String) {
        // OkHttp returns false once the socket is closing or closed, so a failed send throws
        // instead of being silently dropped.
        if (webSocket.send(content)) {
            log.debug("Sent message: $content")
        } else {
            throw IllegalStateException("Failed to send: $content")
        }
    }

    override suspend fun awaitClose(): CloseReason = closeReasonRef.await()

    override fun close() {
        webSocket.close(CloseReasonCode.NORMAL, "Normal close")
        log.debug("Session closed")
    }
}
