/*
 * Reduces a login state to its logged-in flag and pairs it with the web-server status unchanged.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.viewmodels.usecases.LoginState
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

internal class LoginWebServerCombiner {
    /**
     * The body never suspends; operator invoke lets an instance be called like a function.
     */
    suspend operator fun invoke(
        loginState: LoginState,
        webServerStatus: ObserveWebServerStartedUseCase.Status,
    ): Pair<Boolean, ObserveWebServerStartedUseCase.Status> =
        Pair(
            loginState.isLoggedIn(),
            webServerStatus,
        )
}
