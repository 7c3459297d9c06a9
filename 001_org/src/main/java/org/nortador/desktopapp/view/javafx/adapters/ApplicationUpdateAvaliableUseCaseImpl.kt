/*
 * Exposes the update service's update-available stream unchanged as this use case's flow of
 * integers, adding no logic or state of its own.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import org.nortador.desktopapp.service.UpdateService
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdateAvailableUseCase

class ApplicationUpdateAvaliableUseCaseImpl (
    private val updateService: UpdateService
) : ApplicationUpdateAvailableUseCase {
    override val notifyUserOfUpdateAvailable: Flow<Int> = updateService.notifyUserOfUpdateAvailable
}
