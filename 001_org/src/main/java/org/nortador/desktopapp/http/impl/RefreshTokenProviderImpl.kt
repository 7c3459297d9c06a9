/*
 * Refreshes OAuth2 tokens kept in the token DAO and reports the outcome to the state handler.
 * After the first successful refresh, calls return early while the access token is not near
 * expiry. Concurrent callers are serialized by a mutex: a caller that takes the lock at once
 * performs the refresh, with optional retries, and callers that had to wait skip it. Failures are
 * sorted by recoverability and by whether the access token is still valid. That decides whether
 * nothing happens, only the access token is cleared, or all token data is cleared and logout is
 * signalled.
 */
package org.nortador.desktopapp.http.impl

import com.github.michaelbull.retry.ContinueRetrying
import com.github.michaelbull.retry.StopRetrying
import com.github.michaelbull.retry.policy.RetryPolicy
import com.github.michaelbull.retry.policy.constantDelay
import com.github.michaelbull.retry.policy.limitAttempts
import com.github.michaelbull.retry.policy.plus
import com.github.michaelbull.retry.retry
import kotlinx.coroutines.sync.Mutex
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.coresdk.JWTToken
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.http.UnauthenticatedTokenRefreshException
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.TokenDataDao
import java.io.IOException
import java.nio.channels.UnresolvedAddressException

class RefreshTokenProviderImpl(
    private val tokenDao: TokenDataDao,
    private val helper: OAuth2Helper,
    private val handler: StateHandler,
    private val instantHelper: InstantHelper,
) : RefreshTokenProvider {
    private val logger: KLogger = KotlinLogging.logger { }
    /**
     * Set only by internalRefresh, so until one refresh succeeds the expiry shortcut below is
     * never taken and every call goes to the network.
     */
    private var firstExecutedSuccessfully = false

    private val mutex = Mutex()

    @Suppress("TooGenericExceptionCaught") // To suppress Throwable
    override suspend fun refresh(allowRetries: Boolean) {
        val data = tokenDao.get()
        val refreshToken = data.refreshToken ?: run {
            logger.debug { "No refresh token found. Doing nothing" }
            return
        }

        // Stays true when the expiry check is skipped, either on a first run or with no stored
        // access token, so a recoverable failure then still clears the access token.
        var accessTokenInvalid = true

        // If already run at least once successfully
        if (firstExecutedSuccessfully) {
            val accessToken = data.accessToken?.let { JWTToken(it) }
            accessToken?.let {
                val expiryTime = it.expiration.toLong()
                if (!instantHelper.accessTokenNeedsRefresh(expiryTime)) {
                    logger.debug {
                        "Access token is far from expiring..."
                    }
                    // With the access token still fresh, only the log credentials may need
                    // renewing from the ID token, and the method returns without contacting the
                    // server.
                    data.idToken?.let { idToken ->
                        if (instantHelper.logCredentialsNeedsRefresh(
                                handler.awsLogsCredentialsExpiration,
                            )
                        ) {
                            handler.setAWSLogsCredentials(idToken)
                        }
                    }
                    return
                }
                accessTokenInvalid =
                    instantHelper.accessTokenIsInvalid(
                        expiryTime,
                    )
            }
        }

        // Masks the token in logs: a 30-character token shows its characters 0 to 8, then "...",
        // then characters 22 to 29, while a 10-character token shows only its first 5.
        logger.debug {
            "Previous refresh token found: " + if (refreshToken.length > 20)
                refreshToken.substring(0, 9) + "..." + refreshToken.substring(refreshToken.length - 8)
            else
                refreshToken.substring(0, refreshToken.length / 2) + "..."
        }

        runCatching {
            // Records whether the lock was free, so a caller that had to wait knows a refresh has
            // just run and skips its own.
            val acquiredImmediately = mutex.tryLock()
            if (!acquiredImmediately) {
                mutex.lock()
            }
            try {
                // Having to wait for the lock means another refresh just completed
                if (acquiredImmediately) {
                    // Keeps retrying only for recoverable failures; combined with the limits below
                    // it allows at most NETWORK_RETRIES attempts, RETRY_INTERVAL milliseconds
                    // apart.
                    val retryPolicy: RetryPolicy<Throwable> = {
                        if (reason.isRecoverable()) {
                            ContinueRetrying
                        } else {
                            StopRetrying
                        }
                    }

                    if (allowRetries) {
                        retry(
                            retryPolicy +
                                limitAttempts(NETWORK_RETRIES) +
                                constantDelay(RETRY_INTERVAL),
                        ) {
                            internalRefresh(refreshToken)
                        }
                    } else {
                        internalRefresh(refreshToken)
                    }
                } else {
                    logger.debug {
                        "Token refresh already happened. Skipping"
                    }
                }
            } finally {
                // Released on both success and failure, so a thrown refresh error never leaves
                // later callers blocked on the mutex.
                mutex.unlock()
            }
        }.onFailure { failure ->
            if (failure.isRecoverable() && !accessTokenInvalid) {
                logger.debug {
                    "Could not refresh token with a recoverable error and the token is still valid. Doing nothing"
                }
            } else if (failure.isRecoverable()) {
                logger.warn(
                    "Could not refresh token with a recoverable error but the token is not longer valid. Clearing the access token only",
                    failure,
                )
                // The refresh token is kept, so a later call can still try again.
                tokenDao.clearAccessToken()
            } else {
                // Reached for an UnauthenticatedTokenRefreshException, the only failure
                // isRecoverable rejects.
                logger.warn("Could not refresh token. Clearing and logging user out", failure)
                tokenDao.clear()
                handler.onLoggedOut()
            }
        }
    }

    /**
     * The flag is set only after the handler accepts the new data, so a throw from either call
     * leaves the early-return path disabled.
     */
    private suspend fun internalRefresh(refreshToken: String) {
        helper.retrieveDataFromRefreshToken(
            refreshToken,
        ).run {
            handler.onTokenRefreshed(this)
        }

        firstExecutedSuccessfully = true

        logger.debug {
            "Token refreshed"
        }
    }

    /**
     * Every throwable other than UnauthenticatedTokenRefreshException counts as recoverable, so it
     * is retried and never forces a logout.
     */
    private fun Throwable.isRecoverable() = when (this) {
        is UnauthenticatedTokenRefreshException -> false // if the token can't be authorized we dont want more
        is UnresolvedAddressException -> true // network
        is IOException -> true // network
        else -> true // consider anything else as recoverable
    }
}

private const val NETWORK_RETRIES = 5
private const val RETRY_INTERVAL = 5_000L
