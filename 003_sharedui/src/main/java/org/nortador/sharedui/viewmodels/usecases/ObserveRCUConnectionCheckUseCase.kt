package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow

/**
 * Observes whether the Find My Remote driver is required for the Remote Control Unit (RCU).
 */
interface ObserveRCUConnectionCheckUseCase {
    val findMyRemoteDriverRequiredStatus : Flow<Boolean>
}
