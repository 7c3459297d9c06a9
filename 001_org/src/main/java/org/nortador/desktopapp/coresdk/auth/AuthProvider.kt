/*
 * Contract for storing the current auth id and publishing it, null when absent, as a StateFlow.
 */
package org.nortador.desktopapp.coresdk.auth

import kotlinx.coroutines.flow.StateFlow

interface AuthProvider {
    fun updateAuthId(newAuthId: String)
    fun removeAuthId()
    val authStream: StateFlow<String?>
}
