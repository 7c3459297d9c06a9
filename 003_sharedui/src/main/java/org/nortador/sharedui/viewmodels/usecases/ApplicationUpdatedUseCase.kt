/*
 * Pairs an update-notification flow with a callback acknowledging that the user was notified.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow

interface ApplicationUpdatedUseCase {
    val notifyUserOfUpdate: Flow<Boolean>
    fun userNotifiedOfUpdate()
}
