/*
 * Boolean restart-error notifications exposed as a Flow, plus a non-suspending trigger method.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow

interface ObserveRestartErrorUseCase {
    val notifyRestartError: Flow<Boolean>

    fun triggerNotifyRestartError()
}
