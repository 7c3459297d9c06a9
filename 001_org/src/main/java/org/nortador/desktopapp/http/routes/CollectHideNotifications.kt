/*
 * Sends a HIDING IPC message over one WebSocket session each time the hide-app use case's flow
 * emits, until that flow completes or the caller is cancelled.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase

internal suspend fun collectHideNotifications(
    hideAppNotificationUseCase: Lazy<HideAppNotificationUseCase>,
    session: DefaultWebSocketServerSession
) {
    hideAppNotificationUseCase.value.notifyHideApp.collect {
        session.send(Frame.Text(Json.encodeToString(IpcNotificationRequest(IpcNotification.HIDING))))
    }
}
