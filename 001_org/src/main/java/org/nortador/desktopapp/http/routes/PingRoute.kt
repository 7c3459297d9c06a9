/*
 * Adds a GET /ping endpoint that answers with the plain text "pong".
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

fun Route.pingRoute() {
    get("/ping") {
        context.respondText("pong")
    }
}
