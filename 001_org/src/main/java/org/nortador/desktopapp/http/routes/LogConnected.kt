/*
 * Logs the remote host of a newly opened WebSocket session at debug level.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.plugins.origin
import io.ktor.server.websocket.DefaultWebSocketServerSession
import mu.KLogger

internal fun logConnected(
    logger: KLogger,
    session: DefaultWebSocketServerSession
) {
    logger.debug { "Connected to WebSocket: ${session.call.request.origin.remoteHost}" }
}
