/*
 * Registers a GET /health endpoint that reports the browser extension's connection state and the
 * configured product mode.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.HealthResponse
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.getOrDefault

fun Route.healthRoutes() {
    // Koin's inject is lazy, so both dependencies are resolved on the first request, not at route
    // setup.
    val browserConnectionState by inject<BrowserConnectionState>()
    val persistentConfigDao by inject<PersistentConfigDao>()

    get("/health") {
        // Both values are read on each call, so every response shows the current state.
        call.respond(
            HealthResponse(
                chromeExtension = browserConnectionState.connectionState.value,
                mode = persistentConfigDao.get().productType.getOrDefault()
            )
        )
    }
}
