/*
 * Turns each incoming WebSocket frame into one desktop-app action. Text frames are parsed as JSON
 * IPC requests, and their command is sent to the widget, quit, logout or about use cases. The work
 * runs inside a logging context tagged with the stored device id. Failures while decoding or
 * dispatching are logged and counted instead of being thrown.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.serialization.json.Json
import mu.KLogger
import mu.withLoggingContext
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.WidgetCommand

internal class IpcFrameHandler(
    private val deviceDataDao: Lazy<DeviceDataDao>,
    private val session: DefaultWebSocketServerSession,
    private val observeWidgetCommandsUseCase: Lazy<ObserveWidgetCommandsUseCase>,
    private val quitAppRequestUseCase: Lazy<QuitAppRequestUseCase>,
    private val openLogoutPage: Lazy<OpenLogoutPage>,
    private val openSupportInformationPage: Lazy<OpenSupportInformationPage>,
    private val logger: KLogger
) {
    /**
     * The device id is read on every call, outside runCatching, so an error from that lookup
     * propagates to the caller.
     */
    suspend operator fun invoke(frame: Frame) {
        withLoggingContext(deviceIdMDCKey to deviceDataDao.value.get().deviceId) {
            // runCatching covers both decoding and dispatch, so malformed JSON or a failing use
            // case ends in onFailure.
            session.runCatching {
                // Non-text frames are ignored
                val command = when (frame) {
                    is Frame.Text -> Json.decodeFromString<IpcCommandRequest>(frame.readText()).command
                    else -> return@withLoggingContext
                }

                // Each command triggers exactly one use-case call, and each Lazy dependency is
                // resolved on its first use.
                when (command) {
                    IpcCommand.SHOW_DA -> observeWidgetCommandsUseCase.value.pushCommand(WidgetCommand.OPEN_NORTADOR)
                    IpcCommand.HIDE_DA -> observeWidgetCommandsUseCase.value.pushCommand(WidgetCommand.CLOSE_NORTADOR)
                    IpcCommand.QUIT_DA -> quitAppRequestUseCase.value()
                    IpcCommand.LOGOUT_DA -> openLogoutPage.value(false)
                    IpcCommand.OPEN_ABOUT_DA -> openSupportInformationPage.value()
                }
            }.onFailure {
                logger.warn("Unable to process message", it)
                // The counter is incremented once per failed frame, alongside the warning.
                Metric.instance().counterIncrement(MetricName.HTTP_ERROR_INTERNAL_SOCKET_UNEXPECTED_MESSAGE)
            }
        }
    }
}
