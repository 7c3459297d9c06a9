/*
 * Adds a POST /bringtofront endpoint that passes the received body to
 * BrowserSetForegroundService.setForeground and responds with its result.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.service.browser.BrowserSetForegroundService

fun Route.windowManagementRoutes() {
    // Koin's inject is lazy, so the service is resolved on the first request, not when the route
    // is built.
    val service by inject<BrowserSetForegroundService>()
    post("/bringtofront") {
        // The type that receive deserializes the body into is inferred from the parameter type of
        // setForeground.
        context.respond(service.setForeground(context.receive()))
    }
}
