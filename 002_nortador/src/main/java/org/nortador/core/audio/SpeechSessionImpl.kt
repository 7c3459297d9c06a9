package org.nortador.core.audio

import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.nortador.core.analytics.AnalyticsSpeechSessionResultLogger
import org.nortador.core.encryption.Encryptor
import org.nortador.core.spacecontextservice.SpaceContextService
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * One push-to-talk request streamed to the space: open sends the start segment, send one frame
 * segment per audio frame, close the end segment; the result is the final transcript of the
 * request, or the failure that ended the session. Every segment is encrypted with the same
 * encryptor, taken when the session opens.
 */
class SpeechSessionImpl(
    internal val spaceContextService: SpaceContextService,
    audioConfig: AudioFormat,
    override val ordinal: Int,
    private val encryptor: Lazy<Encryptor>,
    private val resultLogger: AnalyticsSpeechSessionResultLogger,
) : SpeechSession {
    internal val log: Logger = LoggerFactory.getLogger(SpeechSession::class.java)

    override val audioFormat: AudioFormat = audioConfig
    override val createTime: TimeMark = TimeSource.Monotonic.markNow()
    /**
     * A fresh random UUID per session; transcripts are matched to their session by this id.
     */
    override val requestId: String = UUID.randomUUID().toString()
    override val resultTimeout: Duration = SpeechSession.RESULT_TIMEOUT

    private val _state = MutableStateFlow(SpeechSession.State())
    override val state: StateFlow<SpeechSession.State> = _state.asStateFlow()

    /**
     * Time since the session was created, the clock of every time in the state.
     */
    internal val now: Duration
        get() = createTime.elapsedNow()

    /**
     * The start segment has index 0; frames and the end segment follow it.
     */
    private var segmentIndex = 0
    private var closeWatchdogJob: Job? = null
    private var resultWatchdogJob: Job? = null

    /**
     * Must come before open: the session then starts a transcription session instead of a command.
     */
    override suspend fun transcript() {
        update { it.copy(isTranscriptSession = true) }
    }

    override suspend fun open() {
        // open is allowed only while the state is ready; otherwise it throws
        // IllegalStateException.
        check(state.value.isReady()) { "Session $requestId cannot open: ${state.value}" }
        val start = if (state.value.isTranscriptSession) StartTranscript(this) else StartSegment(this)
        // The start segment is sent before openTime is set, so if sending throws, openTime stays
        // unset.
        spaceContextService.sendSpeechSegment(start, encryptor.value)
        update { it.copy(openTime = now) }
        log.info("Opened session $requestId")
        // This runs in the service's scope, not the caller's, so it outlives this call; close and
        // fail cancel it.
        closeWatchdogJob = spaceContextService.launch { closeWatchdog() }
    }

    override suspend fun send(frame: ByteArray) {
        check(state.value.isOpen) { "Session $requestId is not open: ${state.value}" }
        // The increment comes first, so the first frame gets index 1, after the start segment's 0.
        spaceContextService.sendSpeechSegment(FrameSegment(frame, ++segmentIndex, this), encryptor.value)
        // bytesSent counts raw frame bytes, before encryption.
        update { it.copy(bytesSent = it.bytesSent + frame.size) }
    }

    /**
     * Does nothing unless the session is open. The result watchdog subscribes to the transcripts
     * before the end segment is sent, so a quick transcript is not missed.
     */
    override suspend fun close() {
        if (!state.value.isOpen) return
        closeWatchdogJob?.cancel()
        update { it.copy(closeTime = now) }
        // UNDISPATCHED runs resultWatchdog on this thread until its first suspension, and that is
        // what makes it subscribe before the next line runs.
        resultWatchdogJob = spaceContextService.launch(start = CoroutineStart.UNDISPATCHED) { resultWatchdog() }
        // After three frames, the end segment gets index 4.
        spaceContextService.sendSpeechSegment(EndSegment(++segmentIndex, this), encryptor.value)
        log.info("Closed session $requestId")
    }

    /**
     * Ends the session with [cause] unless it already has a result; a stream still open in the
     * cloud is ended too.
     */
    override suspend fun fail(cause: Throwable) {
        // Both watchdogs are stopped first, so neither can record a different result after this
        // failure.
        closeWatchdogJob?.cancel()
        resultWatchdogJob?.cancel()
        val wasOpen = state.value.isOpen
        // An earlier result, whether success or failure, is kept, so the first result wins.
        update { if (it.hasResult) it else it.copy(result = Result.failure(cause)) }
        if (wasOpen) {
            // A failed end segment is only logged, so fail does not throw for it.
            runCatching { spaceContextService.sendSpeechSegment(EndSegment(++segmentIndex, this), encryptor.value) }
                .onFailure { log.warn("Failed to end the stream of session $requestId: ${it.message}") }
        }
    }

    /**
     * Applies [function] to the state; the first result the state gets is logged.
     */
    internal fun update(function: (SpeechSession.State) -> SpeechSession.State) {
        // This is a compare-and-set loop: function may run more than once under contention, so it
        // must have no side effects.
        while (true) {
            val previous = _state.value
            val next = function(previous)
            if (_state.compareAndSet(previous, next)) {
                // Only the change from no result to a result is logged, so resultLogger sees each
                // session once even when update runs again later.
                if (!previous.hasResult && next.hasResult) {
                    log.info("Session $requestId ended: $next")
                    resultLogger.logResult(this, next)
                }
                return
            }
        }
    }

    override fun toString(): String = "SpeechSession(ordinal=$ordinal, requestId=$requestId)"

    companion object {
        /**
         * Longest time a session may stay open; a session not closed by then fails.
         */
        val OPEN_TIME_LIMIT: Duration = 1.minutes
    }
}
