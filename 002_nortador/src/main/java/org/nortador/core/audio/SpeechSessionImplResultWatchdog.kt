/*
 * Waits up to resultTimeout for the first final transcript with this session's requestId and
 * records its text and arrival time as a successful result; on timeout the session fails with a
 * TimeoutException.
 */
package org.nortador.core.audio

import java.util.concurrent.TimeoutException
import kotlin.time.TimedValue
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.nortador.core.finalTranscripts

internal suspend fun SpeechSessionImpl.resultWatchdog() {
    log.info("Starting result watchdog ...")
    try {
        withTimeout(resultTimeout) {
            // Filtering by requestId first means other requests' final transcripts never end the
            // wait, and first() stops collecting after one match.
            val text = spaceContextService.transcriptionStream.filter { it.requestId == requestId }.finalTranscripts().first().text
            val time = now
            log.info("Final transcript received")
            update { state -> state.copy(result = Result.success(TimedValue(text, time))) }
        }
    } catch (_: TimeoutCancellationException) {
        spaceContextService.launch { fail(TimeoutException("Failed to receive final transcript after $resultTimeout")) }
    }
}
