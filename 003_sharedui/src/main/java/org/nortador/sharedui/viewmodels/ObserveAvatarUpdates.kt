/*
 * Suspends while the update use case's notifyUserOfUpdate flow is collected, handing each value to
 * an AvatarUpdateNotifier built from the same collaborators.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

internal suspend fun observeAvatarUpdates(
    applicationUpdatedUseCase: ApplicationUpdatedUseCase,
    viewModel: AvatarViewModelImpl,
    statusDiagnosticEvents: StatusDiagnosticEvents
) {
    applicationUpdatedUseCase
        .notifyUserOfUpdate
        .collect(AvatarUpdateNotifier(viewModel, applicationUpdatedUseCase, statusDiagnosticEvents))
}
