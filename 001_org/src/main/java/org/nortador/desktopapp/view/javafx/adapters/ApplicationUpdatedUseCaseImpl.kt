/*
 * Passes through the update service's notify-of-update flow, and tells the service once the user
 * has been notified of an update.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import org.nortador.desktopapp.service.UpdateService
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase

class ApplicationUpdatedUseCaseImpl(
    private val updateService: UpdateService
) : ApplicationUpdatedUseCase {
    override val notifyUserOfUpdate: Flow<Boolean> = updateService.notifyUserOfUpdate

    override fun userNotifiedOfUpdate() {
        updateService.userNotified()
    }
}
