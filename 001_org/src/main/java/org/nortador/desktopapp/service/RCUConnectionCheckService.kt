/*
 * Exposes a StateFlow of RemoteStatus, so a collector always sees a current value.
 */
package org.nortador.desktopapp.service

import kotlinx.coroutines.flow.StateFlow
import org.nortador.desktopapp.coresdk.usb.RemoteStatus

interface RCUConnectionCheckService {
    val findMyRemoteAvailableStatus: StateFlow<RemoteStatus>
}
