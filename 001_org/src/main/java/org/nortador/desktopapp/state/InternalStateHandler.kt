package org.nortador.desktopapp.state

import org.nortador.desktopapp.http.TokenData

/**
 * The product specific part of StateHandler; it is resolved again from Koin on each switch.
 */
interface InternalStateHandler {
    suspend fun onLoggedIn(loginData: TokenData)

    suspend fun onLoggedOut()

    /**
     * Each switch may get a freshly resolved instance, so keep no state here between calls.
     */
    suspend fun beforeSwitch()

    suspend fun afterSwitch()
}
