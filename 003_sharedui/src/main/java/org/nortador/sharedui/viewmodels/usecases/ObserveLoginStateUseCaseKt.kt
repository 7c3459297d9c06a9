@file:JvmName("ObserveLoginStateUseCaseKt")

package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * True for any LoggedIn, whether or not the license is valid.
 */
fun LoginState.isLoggedIn() = this is LoggedIn

/**
 * Only a LoggedIn state can report a valid license; LoggedOut, and a null hasValidLicense chain,
 * both yield false.
 */
fun LoginState.getHasValidLicense() = (this as? LoggedIn)?.hasValidLicense == true

/**
 * Reads the current StateFlow value once, so the result is a snapshot and does not track later
 * login changes.
 */
fun ObserveLoginStateUseCase.isLoggedIn() = loginState.value.isLoggedIn()

fun ObserveLoginStateUseCase.getHasValidLicense() = loginState.value.getHasValidLicense()

/**
 * Awaits an access token from the ObserveLoginStateUseCase.
 * Triggers a refresh if needed and waits for a non-null token.
 */
suspend fun ObserveLoginStateUseCase.awaitAccessToken(): String {
    // The refresh runs before waiting, so an expired or missing token can be replaced instead of
    // waiting on a stale null.
    triggerRefreshIfNeeded()
    // Suspends until the first non-null token is emitted; if none ever arrives, this never
    // returns.
    return accessToken.filterNotNull().first()
}
