/*
 * Sends an ATTENTION IPC message to one WebSocket session each time the attention use case's flow
 * emits.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase

internal suspend fun collectAttentionNotifications(
    requestAttentionNotificationUseCase: Lazy<RequestAttentionNotificationUseCase>,
    session: DefaultWebSocketServerSession
) {
    // Resolving the Lazy here defers creating the use case until collection starts; the emitted
    // value itself is ignored.
    requestAttentionNotificationUseCase.value.notifyRequestAttention.collect {
        session.send(Frame.Text(Json.encodeToString(IpcNotificationRequest(IpcNotification.ATTENTION))))
    }
}
