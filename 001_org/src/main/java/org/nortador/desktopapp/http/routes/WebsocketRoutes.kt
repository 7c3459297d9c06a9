/*
 * Bridges one browser WebSocket session at the root path: incoming text frames are decoded from
 * JSON into InputMessage and handed to the command locator, while strings emitted by the sender's
 * dataFlow go back as text frames. Reading runs in its own coroutine in the session scope, so it
 * works alongside the sending loop. The connection-state updater is told when reading starts and
 * when it ends.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.plugins.origin
import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import mu.withLoggingContext
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.http.BrowserConnectionStateUpdater
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.commands.InputMessage
import org.nortador.desktopapp.http.commands.WebSocketCommandLocator
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.storage.DeviceDataDao

const val WEBSOCKET_PATH = "/"

fun Route.webSocketRoutes() {
    // These `by inject` delegates are lazy, so each dependency is resolved on first access, not
    // when the route is registered.
    val commands by inject<WebSocketCommandLocator>()
    val sender by inject<BrowserSender>()
    val connectionState by inject<BrowserConnectionStateUpdater>()
    val deviceDataDao by inject<DeviceDataDao>()

    val logger = KotlinLogging.logger {}

    webSocket(WEBSOCKET_PATH) {
        // The frame flow is launched with launchIn(this) instead of collected, because the collect
        // below suspends the session coroutine.
        incoming.receiveAsFlow()
            .onStart { connectionState.onConnect() }
            .onEach { frame ->
                withLoggingContext(deviceIdMDCKey to deviceDataDao.get().deviceId) {
                    // Binary, ping and other non-text frames are skipped without logging.
                    if (frame is Frame.Text) {
                        // Decode and execute failures are both caught here, so one bad message is
                        // logged and counted while the flow keeps reading.
                        kotlin.runCatching {
                            commands.execute(
                                Json.decodeFromString<InputMessage>(
                                    frame.readText()
                                )
                            )
                        }.onFailure {
                            logger.warn("Unable to process message", it)
                            Metric.instance().counterIncrement(MetricName.HTTP_ERROR_SOCKET_UNEXPECTED_MESSAGE)
                        }
                    }
                }
            }
            .onCompletion {
                // onCompletion runs whether the incoming channel closes normally, fails or is
                // cancelled.
                connectionState.onDisconnect()
                withLoggingContext(deviceIdMDCKey to deviceDataDao.get().deviceId) {
                    logger.debug { "Disconnected from WebSocket: ${call.request.origin.remoteHost}" }
                }
            }
            .launchIn(this)
        // This collection keeps the session open.
        sender.dataFlow.collect {
            send(Frame.Text(it))
        }
    }
}
