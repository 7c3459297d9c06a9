/*
 * Suspends for OPEN_TIME_LIMIT, then fails the session in a new coroutine on spaceContextService;
 * cancelling the caller during the delay prevents the failure.
 */
package org.nortador.core.audio

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun SpeechSessionImpl.closeWatchdog() {
    log.info("Starting close watchdog ...")
    delay(SpeechSessionImpl.OPEN_TIME_LIMIT)
    spaceContextService.launch { fail(UnsupportedOperationException("Stream was not explicitly closed after ${SpeechSessionImpl.OPEN_TIME_LIMIT}")) }
}
