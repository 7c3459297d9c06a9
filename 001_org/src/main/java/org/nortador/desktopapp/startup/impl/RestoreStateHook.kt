/*
 * On every scheduled run, calls refresh with true on the RefreshTokenProvider given at
 * construction.
 */
package org.nortador.desktopapp.startup.impl

import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.startup.Hook

class RestoreStateHook(private val tokenProvider: RefreshTokenProvider, scheduleInMs: Long) : Hook(scheduleInMs) {

    override suspend fun internalExecute() {
        tokenProvider.refresh(true)
    }
}
