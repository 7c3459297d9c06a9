/*
 * A shown flag held in a StateFlow, with a suspending update that takes a new Boolean.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

interface ObserveMacOsStartupItemNotificationUseCase {
    val isShown: StateFlow<Boolean>

    suspend fun update(newValue: Boolean)
}
