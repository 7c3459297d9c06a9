/*
 * Maps each login state to a license-validity flag for the downstream collector.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.usecases.LoginState
import org.nortador.sharedui.viewmodels.usecases.getHasValidLicense
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

internal class LicenseValidityCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<LoginState> {
    /**
     * A logged-out user gives true; only a logged-in user without a valid license gives false.
     */
    override suspend fun emit(value: LoginState) =
        downstream.emit(!value.isLoggedIn() || value.getHasValidLicense())
}
