/*
 * Derives the access token and the login state from stored token data as two state flows. Both are
 * shared eagerly in the given scope and seeded with the stored value. The refresh provider is held
 * lazily and is only resolved when a refresh is triggered.
 */
package org.nortador.desktopapp.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.nortador.desktopapp.coresdk.state.hasValidLicense
import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.sharedui.viewmodels.usecases.LoggedIn
import org.nortador.sharedui.viewmodels.usecases.LoggedOut
import org.nortador.sharedui.viewmodels.usecases.LoginState
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

class ObserveLoginStateUseCaseImpl(
    tokenDataDao: TokenDataDao,
    private val refreshTokenProvider: Lazy<RefreshTokenProvider>,
    coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) : ObserveLoginStateUseCase {

    /**
     * The seed is read synchronously from the DAO, so collectors see the current token right away.
     */
    override val accessToken = tokenDataDao.tokenData
        .map { tokenData -> tokenData.accessToken }
        .stateIn(
            coroutineScope,
            SharingStarted.Eagerly,
            tokenDataDao.tokenData.value.accessToken
        )

    override val loginState = tokenDataDao.tokenData
        .map { tokenData -> tokenData.toLoginState() }
        .stateIn(
            coroutineScope,
            SharingStarted.Eagerly,
            tokenDataDao.tokenData.value.toLoginState()
        )

    /**
     * Without retries, so a failure is not tried again; the provider may skip the refresh.
     */
    override suspend fun triggerRefreshIfNeeded() {
        // Reading value on the Lazy creates the provider on first use.
        refreshTokenProvider.value.refresh(allowRetries = false)
    }
}

/**
 * A null or blank refresh token means LoggedOut, whatever the access token holds.
 */
private fun TokenData.toLoginState(): LoginState = if (refreshToken.isNullOrBlank()) {
    LoggedOut
} else if (accessToken?.hasValidLicense ?: hasValidLicenseCached) {
    LoggedIn(hasValidLicense = true)
} else {
    LoggedIn(hasValidLicense = false)
}
