package org.nortador.core.usecase

import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import org.nortador.common.RetryParams
import org.nortador.common.runWithRetry
import org.nortador.common.timeAwareDelay as timeAwareDelayFunction
import org.nortador.core.PrimaryClientCore
import org.nortador.core.encryption.Encryptor
import org.nortador.core.isSpaceContextAvailable
import org.nortador.core.spacecontextservice.SpaceContextService
import org.nortador.core.spacecontextservice.model.GetEncryptionKeyResponse
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Manages the lifecycle of the encryptor which uses the remote public key for payload encryption.
 *
 * The encryptor is periodically re-created with a new public key when the key is about to expire.
 * The public key is fetched from the space context service while a space context is available.
 *
 * Once the client is disconnected, the encryptor will be set to `null`.
 *
 * @property spaceContextService The service used to retrieve the public key.
 * @property timeAwareDelay The function used to wait until the key is about to expire.
 * @property margin The interval to subtract from valid until before re-creating the encryptor.
 */
class EncryptorLifecycleUseCase(
    clientCore: PrimaryClientCore,
    private val spaceContextService: SpaceContextService,
    private val timeAwareDelay: suspend (Duration) -> Unit = ::timeAwareDelayFunction,
    private val margin: Duration = 1.minutes,
    private val log: Logger = LoggerFactory.getLogger(EncryptorLifecycleUseCase::class.java),
) {
    /**
     * transformLatest cancels the running key loop whenever availability changes, so a stale loop
     * never emits after a disconnect.
     */
    internal val _encryptor: StateFlow<Encryptor?> = clientCore.isSpaceContextAvailable.transformLatest { isConnected ->
        emitAll(
            if (isConnected) {
                // Each pass fetches a key, publishes a new Encryptor and waits until margin before
                // expiry, then repeats while connected.
                flow {
                    // Cancellation is rethrown first so that a disconnect is not logged as a
                    // failure and does not emit null from a cancelled flow.
                    try {
                        while (true) {
                            log.info("Retrieving public key...")
                            // Get public key, retrying on failure
                            val response = runWithRetry(
                                RetryParams(1.seconds, 1.seconds, 2L),
                                { error, attempt, _ ->
                                    log.warn("Failed to get public key on attempt $attempt, error: ${error.message}")
                                },
                            ) {
                                spaceContextService.getEncryptionKey()
                            }
                            // Create a new encryptor with the public key
                            emit(Encryptor(response.data.publicKey))
                            // Wait until `margin` before the key is no longer valid
                            awaitExpiry(response)
                        }
                    } catch (e: CancellationException) {
                        // Propagate cancellation of the flow
                        throw e
                    } catch (e: Throwable) {
                        log.error("Failed to create encryptor", e)
                        // Any non-cancellation failure, including exhausting retries, ends the
                        // loop with null; a new key is fetched only after availability changes
                        // again.
                        emit(null)
                    }
                }
            } else {
                // Losing the space context drops the encryptor at once.
                flowOf(null)
            },
        )
    }.distinctUntilChanged().onEach { encryptor ->
        if (encryptor != null) {
            // distinctUntilChanged above keeps repeated nulls from logging twice in a row.
            log.info("Encryptor available: $encryptor")
        } else {
            log.error("Encryptor not currently available")
        }
    }.stateIn(spaceContextService, SharingStarted.Eagerly, null)

    /**
     * Reads the current value without suspending; callers get EncryptionUnavailableException while
     * disconnected or after a failure.
     */
    val encryptor: Encryptor
        get() = _encryptor.value ?: throw EncryptionUnavailableException()

    private suspend fun awaitExpiry(response: GetEncryptionKeyResponse) {
        // Seconds from server time, not local time, so local clock skew does not shift the wait.
        // Example: validUntil 1000, serverTime 400, margin 1 minute gives 600s - 60s = 540s. A
        // lifetime below the margin yields a zero or negative wait.
        val expiryTime = (response.data.validUntil - response.data.serverTime).seconds - margin
        log.info("Awaiting public key expiration in $expiryTime...")
        timeAwareDelay(expiryTime)
        log.info("Public key expired")
    }
}
