/*
 * Holds a one-way restart-error flag that starts false; triggerNotifyRestartError sets it true,
 * and nothing in the class resets it. Collectors of notifyRestartError get the current value when
 * they subscribe.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase

class ObserveRestartErrorUseCaseImpl: ObserveRestartErrorUseCase {
    private val _notifyRestartError = MutableStateFlow<Boolean>(false)

    override fun triggerNotifyRestartError() {
        _notifyRestartError.update { true }
    }

    override val notifyRestartError: Flow<Boolean> = _notifyRestartError.asStateFlow()
}
