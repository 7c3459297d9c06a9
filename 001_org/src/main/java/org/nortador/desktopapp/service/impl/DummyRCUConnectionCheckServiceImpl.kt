/*
 * Always reports the remote as Working. The flow is created once with that value, and only its
 * read-only view is kept, so it never changes.
 */
package org.nortador.desktopapp.service.impl

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.desktopapp.coresdk.usb.RemoteStatus
import org.nortador.desktopapp.service.RCUConnectionCheckService

class DummyRCUConnectionCheckServiceImpl: RCUConnectionCheckService {
    override val findMyRemoteAvailableStatus: StateFlow<RemoteStatus> =
        MutableStateFlow<RemoteStatus>(RemoteStatus.Working).asStateFlow()

}
