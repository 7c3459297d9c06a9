/*
 * Adds a GET /login route that answers every request with a redirect to the login URL taken from
 * the injected OAuth2Helper.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.application.call
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.http.OAuth2Helper

fun Route.internalRoutes() {
    // Koin's inject is lazy, so the helper is resolved on the first request.
    val oAuth2Helper by inject<OAuth2Helper>()
    get("/login") {
        call.respondRedirect(oAuth2Helper.loginUrl)
    }
}
