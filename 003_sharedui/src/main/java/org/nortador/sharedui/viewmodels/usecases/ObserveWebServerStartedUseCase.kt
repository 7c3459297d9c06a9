/*
 * Holds a webserver status in a StateFlow and takes updates through a callback accepting one of
 * four Status values.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

interface ObserveWebServerStartedUseCase {

    val webServerStatus: StateFlow<Status>
    /**
     * Update status of webserver start
     */
    fun onWebServerStatusChanged(status: Status)

    enum class Status {
        Started, FailedOtherSCApp, FailedUnknown, NotStarted
    }
}
