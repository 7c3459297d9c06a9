/*
 * Acts as a collector for a flow of Operation values, sending one JSON text frame to its session
 * per emitted value.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.nortador.sharedui.viewmodels.usecases.Operation

// Forwards quit/restart operations to the connected instance as IPC notifications.
internal class QuitNotificationCollector(private val session: DefaultWebSocketServerSession) : FlowCollector<Operation> {
    /**
     * Upstream emission waits until each send returns.
     */
    override suspend fun emit(value: Operation) {
        // The when has no else branch, so adding an Operation case fails to compile until it gets
        // a notification here.
        session.send(
            Frame.Text(
                Json.encodeToString(
                    IpcNotificationRequest(
                        when (value) {
                            Operation.Quit -> IpcNotification.QUITTING
                            Operation.Restart -> IpcNotification.RESTARTING
                        }
                    )
                )
            )
        )
    }
}
