package org.nortador.desktopapp.http

interface RefreshTokenProvider {
    /**
     * Refreshes the stored tokens when a refresh token is stored; with allowRetries, recoverable
     * failures are tried again.
     */
    suspend fun refresh(allowRetries: Boolean)
}
