/*
 * Declares a speech session with suspend operations, a result timeout and a StateFlow of immutable
 * State snapshots. Open, closed and result status are derived from which State timestamps and the
 * result are set, not from a separate stage field.
 */
package org.nortador.core.audio

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimedValue
import kotlin.time.toDuration

import kotlinx.coroutines.flow.StateFlow

interface SpeechSession : SpeechSessionInfo {
    val resultTimeout: Duration

    val state: StateFlow<State>

    /**
     * Session states:
     * 1. Ready (initial state, hasn't started yet).
     * 2. Open.
     * 3. Closed.
     */
    suspend fun open()
    suspend fun send(frame: ByteArray)
    suspend fun close()
    suspend fun fail(cause: Throwable)

    suspend fun transcript()

    /**
     * Snapshot of a session's progress; a null time or result means that step has not happened
     * yet.
     */
    data class State(
        val bytesSent: Int = 0,
        val openTime: Duration? = null,
        val closeTime: Duration? = null,
        val result: Result<TimedValue<String>>? = null,
        val isTranscriptSession: Boolean = false,
    ) {
        val hasResult: Boolean
            get() = result != null

        // True only for a fresh snapshot with no open time, close time or result.
        fun isReady(): Boolean = openTime == null && closeTime == null && result == null
        // A result arriving before close makes this false even though closeTime is still null.
        val isOpen: Boolean
            get() = openTime != null && closeTime == null && result == null
        // Depends only on closeTime, so a closed session can also have a result.
        val isClosed: Boolean
            get() = closeTime != null

        override fun toString(): String {
            return "State(result=$result, isReady=${isReady()}, isOpen=$isOpen, isClosed=$isClosed, " +
                "hasResult=$hasResult, openTime=$openTime, closeTime=$closeTime, " +
                "closeToTranscriptTime=$closeToTranscriptTime, bytesSent=$bytesSent, " +
                "isTranscriptSession=$isTranscriptSession)"
        }
    }

    companion object {
        /**
         * A fixed five-second duration.
         */
        val RESULT_TIMEOUT = 5.toDuration(DurationUnit.SECONDS)
    }
}

