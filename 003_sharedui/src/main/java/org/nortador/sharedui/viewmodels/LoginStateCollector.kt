/*
 * Copies each login state into the view model's error state, then reports it to diagnostics.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.viewmodels.usecases.LoginState
import org.nortador.sharedui.viewmodels.usecases.getHasValidLicense
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

internal class LoginStateCollector(
    private val viewModel: StatusViewModelImpl,
) : FlowCollector<LoginState> {
    override suspend fun emit(value: LoginState) {
        viewModel._errorState.update {
            // isLoggedIn comes from the emitted value, but the subscription flag reads the view
            // model's login source; logged-out users count as having a valid subscription.
            it.copy(
                isLoggedIn = value.isLoggedIn(),
                hasValidSubscription = !viewModel.observeLoginState.isLoggedIn() || viewModel.observeLoginState.getHasValidLicense(),
            )
        }
        viewModel.statusDiagnosticEvents.userLogin(value)
    }
}
