/*
 * Keeps the auth id in a MutableStateFlow that starts at null, so collectors see no id until
 * updateAuthId runs. Both update methods replace the whole value, and observers read changes
 * through a read-only view.
 */
package org.nortador.desktopapp.coresdk.auth.impl

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.nortador.desktopapp.coresdk.auth.AuthProvider

class AuthProviderImpl : AuthProvider {
    /**
     * Only this class writes the value, while callers outside get the read-only authStream.
     */
    private val _authStream: MutableStateFlow<String?> = MutableStateFlow(null)
    override val authStream: StateFlow<String?> = _authStream.asStateFlow()

    override fun updateAuthId(newAuthId: String) {
        // StateFlow skips values equal to the current one, so setting the same id again sends
        // collectors nothing.
        _authStream.update { newAuthId }
    }

    override fun removeAuthId() {
        _authStream.update { null }
    }
}
