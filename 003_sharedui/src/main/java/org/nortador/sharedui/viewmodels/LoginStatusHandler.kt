/*
 * Turns a login flag paired with a web-server status into a user-login avatar event. Unlike the
 * other status handlers, it updates neither the error state nor the diagnostics.
 */
package org.nortador.sharedui.viewmodels

import kotlin.Pair
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

internal class LoginStatusHandler(private val viewModel: StatusViewModelImpl) {
    suspend operator fun invoke(input: Pair<Boolean, ObserveWebServerStartedUseCase.Status>) {
        viewModel.emitAvatarEvent(
            SoloAvatarEvent.UserLoginStatusChanged(
                message = Strings.USER_NOT_LOGGED_IN_ERROR_MESSAGE,
                isUserLoggedIn = input.first,
                webServerStatus = input.second.toWebServerStatus(),
                loginFunction = viewModel.openLoginPage::invoke
            )
        )
    }
}
