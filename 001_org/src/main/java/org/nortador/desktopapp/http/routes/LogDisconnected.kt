/*
 * Logs at debug level that a WebSocket session closed, tagging the entry with the stored device id
 * when there is one.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.plugins.origin
import io.ktor.server.websocket.DefaultWebSocketServerSession
import mu.KLogger
import mu.withLoggingContext
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.storage.DeviceDataDao

internal fun logDisconnected(
    deviceDataDao: Lazy<DeviceDataDao>,
    logger: KLogger,
    session: DefaultWebSocketServerSession
) {
    val deviceId = deviceDataDao.value.get().deviceId
    if (deviceId == null) {
        logger.debug { "Disconnected from WebSocket: ${session.call.request.origin.remoteHost}" }
    } else {
        // The MDC entry lasts only for this block, so later log lines carry no device id.
        withLoggingContext(deviceIdMDCKey to deviceId) {
            logger.debug { "Disconnected from WebSocket: ${session.call.request.origin.remoteHost}" }
        }
    }
}
