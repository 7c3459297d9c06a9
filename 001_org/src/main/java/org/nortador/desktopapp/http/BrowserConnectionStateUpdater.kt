/*
 * Callbacks run when the browser disconnects or connects; connecting may suspend.
 */
package org.nortador.desktopapp.http

interface BrowserConnectionStateUpdater {

    fun onDisconnect()

    suspend fun onConnect()
}
