/*
 * Maps the remote status flow to a driver-required flag that latches true after the first
 * NotWorking status.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.nortador.desktopapp.coresdk.usb.RemoteStatus
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase

class ObserveRCUConnectionCheckUseCaseImpl(
    private val rcuConnectionCheckService: RCUConnectionCheckService
) : ObserveRCUConnectionCheckUseCase {

    // Once a non-working remote has been seen, the driver stays flagged as required
    private var errorSeen = false

    /**
     * Each access builds a new mapped flow, but all of them share errorSeen, so the statuses
     * NotFound, NotWorking, Working yield false, true, true.
     */
    override val findMyRemoteDriverRequiredStatus: Flow<Boolean>
        get() = rcuConnectionCheckService.findMyRemoteAvailableStatus.map { remoteAvailableStatus ->
            when (remoteAvailableStatus) {
                RemoteStatus.NotFound -> errorSeen
                RemoteStatus.Working -> errorSeen
                RemoteStatus.NotWorking -> {
                    errorSeen = true
                    true
                }
            }
        }

}
