/*
 * Exposes an integer flow for notifying the user that an update is available.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow

interface ApplicationUpdateAvailableUseCase {
    val notifyUserOfUpdateAvailable: Flow<Int>
}
