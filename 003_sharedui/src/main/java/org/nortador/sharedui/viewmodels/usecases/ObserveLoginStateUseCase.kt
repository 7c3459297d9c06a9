package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

/**
 * React on changes to the login state.
 * The state can be forced to refresh by calling [triggerRefreshIfNeeded].
 * The accessToken is available to read from.
 */
interface ObserveLoginStateUseCase {
    /**
     * Being a StateFlow, it always holds a current value, so callers can read it synchronously.
     */
    val loginState: StateFlow<LoginState>

    /**
     * @return the access token for the current account
     */
    val accessToken: StateFlow<String?>

    /**
     * Triggers a refresh of the login if needed.
     */
    suspend fun triggerRefreshIfNeeded()
}
