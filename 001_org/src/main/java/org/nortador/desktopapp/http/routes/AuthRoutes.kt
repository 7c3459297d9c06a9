/*
 * Handles the browser's return to a local HTTP server after teacher-portal sign-in and sign-out.
 * The callback reports an error and redirects to an error page, or answers 403 when no code
 * arrives, or passes the code to the state handler and redirects to a pairing URI. Logout notifies
 * the handler, then redirects.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.state.StateHandler
import org.nortador.sharedui.viewmodels.usecases.ObserveLocalServerErrors

fun Route.authRoutes() {
    // Koin resolves these lazily on first use inside a request, not when the routes are
    // registered.
    val handler by this.inject<StateHandler>()
    val config by this.inject<StageConfig>()
    val localServerErrors by this.inject<ObserveLocalServerErrors>()
    val nortadorServicesClient by this.inject<NortadorRestServicesClient>()

    get("/authcompleted") {
        val err = call.parameters["error"]
        // An error parameter wins, so any code sent with it is ignored.
        if (err != null) {
            localServerErrors.onError(err)
            //Redirect the browser to the region error page
            call.respondRedirect(config.environmentConfig.teacherPortalRegionErrorRedirectUrl,
                permanent = false)
            return@get
        }

        val code = call.parameters["code"]
        if (code == null) {
            call.respondText("", status = HttpStatusCode.Forbidden)
            return@get
        }

        // The code is recorded before the pairing URI is fetched, so the state change stands even
        // if that call throws.
        handler.onAuthCodeReceived(code)

        val targetUri = nortadorServicesClient.getPairingUri(
            config.environmentConfig.teacherPortalRedirectUrl)

        call.respondRedirect(targetUri, permanent = false)
    }

    get("/logoutcompleted") {
        handler.onLoggedOut()
        call.respondRedirect(
            config.environmentConfig.teacherPortalLogoutRedirectUrl,
            permanent = false
        )
    }

}
