/*
 * Feeds the use case's update-available integer flow into a new UpdateAvailableCollector, built
 * from the view model and the diagnostics.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdateAvailableUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

internal class UpdateAvailableObserver(
    private val applicationUpdateAvailableUseCase: ApplicationUpdateAvailableUseCase,
    private val viewModel: AvatarViewModelImpl,
    private val statusDiagnosticEvents: StatusDiagnosticEvents) {

    suspend fun observe() {
        // Suspends until that flow completes or the calling coroutine is cancelled.
        applicationUpdateAvailableUseCase.notifyUserOfUpdateAvailable.collect(UpdateAvailableCollector(viewModel, statusDiagnosticEvents))
    }
}
