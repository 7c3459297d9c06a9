/*
 * Opens an OkHttp WebSocket and suspends until it either opens, yielding a session, or fails. The
 * listener object owns the session: onOpen creates it and resumes the caller, the message
 * callbacks push text into its flow, and the close and failure callbacks complete its close
 * reason. Every later callback therefore depends on onOpen having run. Cancelling the waiting
 * coroutine cancels the socket.
 */
@file:JvmName("OkhttpWebSocketSessionFactoryKt")

package org.nortador.core.cloudclient

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.logging.HttpLoggingInterceptor
import okio.ByteString
import org.slf4j.Logger

suspend fun OkHttpClient.webSocketSession(
    requestBuilder: suspend RequestBuilder.() -> Unit,
    log: Logger
): WebSocketSession {
    // The caller's block only sets the url and headers. build() runs before connecting, so a
    // request with no url fails here, outside the suspension.
    val httpRequest = RequestBuilder().apply { requestBuilder() }.builder.build()
    return suspendCancellableCoroutine { send ->
        val webSocket = newWebSocket(httpRequest, object : WebSocketListener() {
            lateinit var session: OkhttpWebSocketSession

            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                log.info("Connection open; response: $response")
                session = OkhttpWebSocketSession(
                    webSocket = webSocket,
                    incomingToProcess = MutableSharedFlow(extraBufferCapacity = Channel.UNLIMITED),
                    closeReasonRef = CompletableDeferred(),
                    log = log
                )
                // The caller gets the session only once the handshake has succeeded.
                send.resume(session)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                log.warn("Connection closing; code: $code, reason: $reason.")
                // OkHttp reports onClosed only once this side has closed too.
                webSocket.close(CloseReasonCode.NORMAL, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                log.warn("Connection closed; code: $code, reason: $reason.")
                // This completes the reason that awaitClose returns. If onFailure already
                // completed it, complete does nothing and returns false.
                session.closeReasonRef.complete(CloseReason(code, reason))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
                log.error("Connection failure; response: $response", t)
                // Failure before the connection opened fails the pending call; afterwards it ends the session.
                if (::session.isInitialized.not()) {
                    // A non-null response means the server answered with HTTP instead of
                    // upgrading, for example with a 401 status, so its code and message travel
                    // with the thrown error.
                    if (response != null)
                        send.resumeWithException(
                            FailureResponse(
                                t, Response(response.code, response.message)
                            )
                        )
                    else
                        send.resumeWithException(t)
                } else {
                    // The isActive check skips completion when onClosed already set the reason. A
                    // failure with no message records an empty reason.
                    if (session.closeReasonRef.isActive) {
                        session.closeReasonRef.complete(CloseReason(CloseReasonCode.ABNORMAL_CLOSURE, t.message ?: ""))
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Blank frames, including whitespace-only ones, never reach subscribers.
                if (text.isBlank()) {
                    log.trace("Ignoring empty incoming message")
                    return
                }
                log.debug("Incoming message: '$text'")
                // tryEmit never suspends; with no subscribers it succeeds and the message is lost,
                // and slow subscribers get every message, since the buffer has no limit.
                if (!session.incomingToProcess.tryEmit(text)) {
                    log.error("Failed to emit incoming message: '$text'")
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Binary frames are decoded as UTF-8 and take the same text path, including the
                // blank check.
                this.onMessage(webSocket, bytes.utf8())
            }
        })
        // If the caller is cancelled while the handshake is pending, the socket is torn down at
        // once rather than left connecting.
        send.invokeOnCancellation {
            webSocket.cancel()
        }
    }
}

/**
 * This is the factory's default client. The ten-second ping interval lets OkHttp notice a dead
 * peer and report it through onFailure.
 */
internal fun defaultHttpClient(): OkHttpClient =
    OkHttpClient.Builder()
        .addInterceptor(
            HttpLoggingInterceptor().apply {
                // BODY logs full request and response bodies, including headers, but not the
                // value of the Authorization header, which carries the access token.
                level = HttpLoggingInterceptor.Level.BODY
                redactHeader("Authorization")
            }
        )
        .pingInterval(10, TimeUnit.SECONDS)
        .build()
