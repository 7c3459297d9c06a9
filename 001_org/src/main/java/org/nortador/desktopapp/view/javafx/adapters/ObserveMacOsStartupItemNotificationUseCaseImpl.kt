/*
 * Holds whether the macOS startup item notification is shown, as a read-only flow that only update
 * can change.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase

class ObserveMacOsStartupItemNotificationUseCaseImpl : ObserveMacOsStartupItemNotificationUseCase {

    private val _isShow = MutableStateFlow(false)
    override val isShown: StateFlow<Boolean> = _isShow.asStateFlow()

    override suspend fun update(newValue: Boolean) {
        // A StateFlow ignores a value equal to its current one, so sending the same flag again
        // does not notify collectors.
        _isShow.emit(newValue)
    }
}
