package org.nortador.desktopapp.http.routes

import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.websocket.webSocket
import java.lang.management.ManagementFactory
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.receiveAsFlow
import mu.KotlinLogging
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.WidgetCommand

/**
 * Registers plain GET endpoints; each route does its single action and then answers with an empty
 * text body, except the pid route, which returns a value. The `by inject` delegates resolve each
 * dependency lazily, on first use inside a handler.
 */
fun Route.interInstanceIPCRoutes() {
    val observeWidgetCommandsUseCase by inject<ObserveWidgetCommandsUseCase>()
    val quitAppRequestUseCase by inject<QuitAppRequestUseCase>()
    val openLogoutPage by inject<OpenLogoutPage>()
    val openSupportInformationPage by inject<OpenSupportInformationPage>()

    get("/bringdatofront") {
        observeWidgetCommandsUseCase.pushCommand(WidgetCommand.OPEN_NORTADOR)
        call.respondText("")
    }

    get("/hideda") {
        observeWidgetCommandsUseCase.pushCommand(WidgetCommand.CLOSE_NORTADOR)
        call.respondText("")
    }

    get("/quitda") {
        quitAppRequestUseCase()
        call.respondText("")
    }

    get("/logoutda") {
        // The false argument is passed through unchanged; this route takes no input from the
        // request to choose it.
        openLogoutPage(false)
        call.respondText("")
    }

    get("/getdapid") {
        // Reports the id of the running JVM process as decimal text, so a caller gets something
        // like "12345".
        val pid = ManagementFactory.getRuntimeMXBean().pid
        call.respondText(pid.toString())
    }

    get("/openaboutda") {
        openSupportInformationPage()
        call.respondText("")
    }
}

/**
 * Without `by`, each inject call yields an unresolved Lazy holder, and these holders, not the
 * resolved objects, are passed on to the frame handler and the notification collectors.
 */
fun Route.interInstanceIPCWebSocketRoutes() {
    val observeWidgetCommandsUseCase = inject<ObserveWidgetCommandsUseCase>()
    val quitAppRequestUseCase = inject<QuitAppRequestUseCase>()
    val openLogoutPage = inject<OpenLogoutPage>()
    val openSupportInformationPage = inject<OpenSupportInformationPage>()
    val hideAppNotificationUseCase = inject<HideAppNotificationUseCase>()
    val requestAttentionNotificationUseCase = inject<RequestAttentionNotificationUseCase>()
    val quitOrRestartBroadcastUseCase = inject<QuitOrRestartBroadcastUseCase>()

    val deviceDataDao = inject<DeviceDataDao>()

    val logger = KotlinLogging.logger {}

    // One session serves both directions: inbound frames are consumed by a flow job, while three
    // launched jobs push outbound messages over the same session.
    webSocket("/ipc") {
        incoming
            .receiveAsFlow()
            .onStart { logConnected(logger, this@webSocket) }
            .onEach {
                // A fresh handler is built for every frame and invoked on it at once, so no
                // handler state carries over from one frame to the next.
                IpcFrameHandler(
                    deviceDataDao = deviceDataDao,
                    session = this@webSocket,
                    observeWidgetCommandsUseCase = observeWidgetCommandsUseCase,
                    quitAppRequestUseCase = quitAppRequestUseCase,
                    openLogoutPage = openLogoutPage,
                    openSupportInformationPage = openSupportInformationPage,
                    logger = logger
                )(it)
            }
            .onCompletion { logDisconnected(deviceDataDao, logger, this@webSocket) }
            .launchIn(this)

        // The block suspends here until all three outbound jobs end; the inbound job is not among
        // them, so it does not decide when this block returns.
        joinAll(
            launch(coroutineContext) { collectHideNotifications(hideAppNotificationUseCase, this@webSocket) },
            launch(coroutineContext) { collectAttentionNotifications(requestAttentionNotificationUseCase, this@webSocket) },
            launch(coroutineContext) { JobQuitLambda(quitOrRestartBroadcastUseCase, this@webSocket)() }
        )
    }
}
