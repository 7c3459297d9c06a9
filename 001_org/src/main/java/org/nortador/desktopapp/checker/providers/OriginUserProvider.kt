/*
 * Assembles the user's internet connection flag, login state, license validity and access token
 * into UserData for diagnostics. Each observed value is read once, when provide runs.
 */
package org.nortador.desktopapp.checker.providers

import org.nortador.diagnostics.checkers.UserData
import org.nortador.diagnostics.checkers.UserProvider
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.getHasValidLicense
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

internal class OriginUserProvider(
    private val observeConnectionStateUseCase: ObserveConnectionStateUseCase,
    private val observeLoginState: ObserveLoginStateUseCase
): UserProvider {
    override suspend fun provide(): UserData {
        return UserData(
            isConnectedToInternet = observeConnectionStateUseCase.isConnected.value,
            isLoggedIn = observeLoginState.loginState.value.isLoggedIn(),
            hasValidLicense = observeLoginState.getHasValidLicense(),
            authToken = observeLoginState.accessToken.value
        )
    }
}
