package org.nortador.desktopapp.http.routes

import io.ktor.server.websocket.DefaultWebSocketServerSession
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase

class JobQuitLambda(
    private val quitOrRestartBroadcastUseCase: Lazy<QuitOrRestartBroadcastUseCase>,
    private val webSocket: DefaultWebSocketServerSession
) {
    /**
     * Suspends for as long as the flow keeps emitting, forwarding each quit or restart operation
     * to this socket through QuitNotificationCollector.
     */
    suspend operator fun invoke() {
        quitOrRestartBroadcastUseCase.value.operationFlow
            .collect(QuitNotificationCollector(webSocket))
    }
}
