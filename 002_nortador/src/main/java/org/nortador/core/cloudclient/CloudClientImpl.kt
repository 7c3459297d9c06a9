/*
 * Keeps one WebSocket connection alive, reconnecting after every failure or closure, and publishes
 * its lifecycle as a state flow. connect cancels any earlier connection job under the mutex, sets
 * the state to connecting and launches a loop that opens a session, publishes it as connected,
 * awaits its closure and starts over. Both sending and receiving go through whichever
 * ConnectedImpl the state currently holds. Cancelling the job, by disconnect or a later connect,
 * resets the state to idle and closes any live session.
 */
package org.nortador.core.cloudclient

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.nortador.common.RetryParams
import org.nortador.common.attemptError
import org.nortador.common.nextDelay
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CloudClientImpl(
    private val sessionFactory: WebSocketSessionFactory,
    private val scope: CoroutineScope,
    private val log: Logger = LoggerFactory.getLogger(CloudClientImpl::class.java)
) :
    CloudClient,
    CoroutineScope by scope
{
    private val _connectionState = MutableStateFlow<ConnectionState>(IdleImpl)
    override val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    // transformLatest drops the previous session's stream on every state change, and non-connected
    // states emit nothing, so collectors keep running across reconnections instead of completing.
    @OptIn(ExperimentalCoroutinesApi::class)
    override val incoming: Flow<String>
        get() = _connectionState.transformLatest { emitAll((it as? ConnectedImpl)?.incoming ?: emptyFlow()) }

    // Serializes connect and disconnect so managedConnection is never swapped while an older job
    // still runs; send does not take it.
    private val mutex = Mutex()
    private var managedConnection: Job? = null

    override suspend fun connect(requestBuilder: suspend RequestBuilder.() -> Unit): Unit = mutex.withLock {
        // Joining first lets the old job's completion handler reset the state before the new
        // connecting state is set.
        managedConnection?.cancelAndJoin() // disconnect coroutine
        _connectionState.update { ConnectingImpl() }
        managedConnection = start(requestBuilder)
    }

    override suspend fun send(content: String) {
        // A snapshot of the state, which may change right after the check.
        when (val connectionState = _connectionState.value) {
            !is ConnectedImpl -> error("Failed to send, client not connected. Content: $content")

            else -> {
                // Counts encoded bytes, not characters: 70,000 two-byte characters are 140,000
                // bytes and exceed the limit.
                val payloadSize = content.toByteArray().size

                if (payloadSize <= MAX_WS_PAYLOAD_SIZE)
                    connectionState.session.send(content)
                else
                    throw PayloadTooBigException(payloadSize)
            }
        }
    }

    override suspend fun disconnect() {
        mutex.withLock {
            // disconnect if connected
            managedConnection?.cancelAndJoin()
            managedConnection = null
        }
    }

    // keeps reconnecting until cancelled; on completion the state falls back to idle
    private fun start(requestBuilder: suspend RequestBuilder.() -> Unit) = scope.launch {
        // A closed session completes the flow normally, so this loop reconnects at once; only
        // failures go through the delayed retry.
        while (isActive) webSocketSession(requestBuilder)
            .retryWhen { cause, attempt ->
                emit(ConnectingImpl(cause))
                // Publishes the failure cause, waits the computed delay, then always retries.
                nextDelay(attempt, INFINITE_RETRY)
                    .also { log.attemptError("Failed to connect", cause, attempt, INFINITE_RETRY) }
                    .let { delay(it) }

                true
            }
            .collect { state ->
                _connectionState.update { state }
            }
    }.apply {
        invokeOnCompletion {
            // getAndUpdate swaps in idle and returns the previous state, so a live session is
            // closed here whether the job was cancelled or failed.
            val state = _connectionState.getAndUpdate { IdleImpl }
            if (state is ConnectedImpl) {
                state.close()
                log.warn("Forcefully disconnected")
            }
        }
    }

    private fun webSocketSession(requestBuilder: suspend RequestBuilder.() -> Unit): Flow<ConnectionState> =
        flow {
            log.debug("Awaiting connection...")
            val session = measureTimedValue {
                sessionFactory.webSocketSession(requestBuilder)
            }
            val connectedImpl = ConnectedImpl(session.value)
            log.info("Connected after ${session.duration}.")
            emit(connectedImpl)

            log.debug("Awaiting disconnection...")
            val closureReason = measureTimedValue {
                connectedImpl.awaitClose()
            }

            log.warn("Disconnected after ${closureReason.duration}; reason: ${closureReason.value}")
            // Replaces the stale connected state before the loop opens the next session.
            emit(ConnectingImpl()) // transition to new reconnection state
        }

    companion object {
        /**
         * 128 KiB, i.e. 131,072 bytes.
         */
        const val MAX_WS_PAYLOAD_SIZE = 128 * 1024
        private val INFINITE_RETRY = RetryParams(1.seconds, 1.minutes)
    }
}
