/*
 * Keeps a state flow of the find-my-remote status in step with the dongle. A coroutine started in
 * init on the supplied scope collects the dongle connection flow. Each time the dongle is reported
 * connected, the USB provider verifies the remote, and the result is published and logged. A
 * disconnection leaves the last published status in place.
 */
package org.nortador.desktopapp.service.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.nortador.desktopapp.coresdk.usb.RemoteStatus
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase

internal class WindowsRCUConnectionCheckServiceImpl(
    private val usbProvider: USBProvider,
    private val observeDongleConnectionStateUseCase: ObserveDongleConnectionStateUseCase,
    scope: CoroutineScope,
) : RCUConnectionCheckService {
    private val logger = KotlinLogging.logger {}
    private val _findMyRemoteAvailableStatus =
        MutableStateFlow(RemoteStatus.NotFound)
    override val findMyRemoteAvailableStatus = _findMyRemoteAvailableStatus.asStateFlow()

    init {
        // Collection lasts as long as the scope; cancelling the scope stops all further status
        // updates.
        scope.launch {
            observeDongleConnectionStateUseCase.isDongleConnected.collect { isConnected ->
                if (isConnected) {
                    val findMyRemoteStatus = usbProvider.verifyRemote()
                    _findMyRemoteAvailableStatus.value = findMyRemoteStatus
                    if (findMyRemoteStatus == RemoteStatus.NotFound) {
                        //Nothing
                    } else if (findMyRemoteStatus == RemoteStatus.Working) {
                        logger.info { "Find my remote is working" }
                    } else if (findMyRemoteStatus == RemoteStatus.NotWorking) {
                        logger.error { "Find my remote is not working" }
                    }
                }
            }
        }
    }
}
