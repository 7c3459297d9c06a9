/*
 * Streams microphone audio from a remote control into speech sessions. A press of the MIC key
 * creates a SpeechSession from the core and opens a 16 kHz mono 16-bit stream. It reads the stream
 * in chunks of up to 100 ms, optionally strips short runs of zero samples, and sends little-endian
 * bytes to the session. Press and release events feed collectLatest, so a release cancels the
 * streaming loop, which then drains audio for 500 ms before the stream closes. A second coroutine
 * re-initializes the audio adapter with retries when the dongle connects and terminates it when it
 * disconnects. Frame counters are reset for each session and checked at the end to reject
 * near-silent recordings.
 */
package org.nortador.desktopapp.ptt

import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import mu.KotlinLogging
import org.jetbrains.annotations.VisibleForTesting
import org.nortador.agent.KeyEventAction
import org.nortador.core.PrimaryClientCore
import org.nortador.core.audio.AudioEncoding
import org.nortador.core.audio.AudioFormat
import org.nortador.core.audio.SpeechSession
import org.nortador.core.isSpaceContextAvailable
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.common.RetryParams
import org.nortador.common.attemptError
import org.nortador.common.runWithRetry

private const val SAMPLE_RATE = 16000
private const val CHANNELS = 1
/**
 * 16000 / 10 = 1600 samples, which is 100 ms at 16 kHz mono and 3200 bytes once converted.
 */
private const val CHUNK_SIZE = SAMPLE_RATE / 10 // 100ms chunks
private const val BITS_PER_SAMPLE = Short.SIZE_BITS
/**
 * Pause after each poll, so the read loop does not spin and always reaches a point where it can be
 * cancelled.
 */
private const val STREAM_COLLECTOR_DELAY_MILLIS = 1L

private val logger = KotlinLogging.logger {}

class SpeechSessionManager(
    private val core: () -> PrimaryClientCore,
    private val keyEvents: Flow<KeyEvent>,
    private val localizationContextFlow: StateFlow<LocalizationContext>,
    private val adapter: AudioStreamAdapter,
    private val isDongleConnected: StateFlow<Boolean>,
    private val hasMicrophonePermission: StateFlow<Boolean>,
    private val observeTranscriptionModeUseCase: ObserveTranscriptionModeUseCase,
    private val remoteConfig: RemoteConfig,
    private val scope: CoroutineScope = CoroutineScope(newSingleThreadContext("SpeechSession")),
) : ObserveListeningUseCase {
    private val _isListening = MutableStateFlow(false)
    /**
     * Read at construction and again before each stream starts. It decides whether buffers are
     * cleaned and how zero frames are counted.
     */
    private var enableRcuAudioFiltering: Boolean = false
    /**
     * Per-session counters. They are reset once a session opens, bumped by each non-empty read,
     * and checked in the stream's finally block.
     */
    private var totalFrames: Int = 0
    private var zeroFrames: Int = 0

    override val isListening: Flow<Boolean> = _isListening.asStateFlow()

    init {
        enableRcuAudioFiltering = remoteConfig.get()?.enableRcuAudioFiltering ?: false
        scope.launch {
            // collectLatest cancels a retry loop still running for an earlier dongle state as soon
            // as the state changes.
            isDongleConnected.collectLatest {
                if (it) {
                    logger.info { "Dongle connected, looking for recording device ..." }
                    try {
                        val (_, time) = measureTimedValue {
                            runWithRetry(RetryParams(1.seconds, 1.seconds, 15L), { cause, attempt, params ->
                                logger.attemptError("Recording device not found", cause, attempt, params)
                            }) {
                                // Each attempt re-initializes the adapter and throws if it still
                                // has no device, so a missing device makes that attempt fail.
                                adapter.initialize()
                                checkNotNull(adapter.device)
                            }
                        }
                        logger.info { "Found recoding device after $time" }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so collectLatest can abandon this search; other
                        // failures are only logged.
                        throw e
                    } catch (e: Throwable) {
                        logger.error(e) { "Failed to find recording device" }
                    }
                } else {
                    logger.info { "Dongle disconnected" }
                    runCatching { adapter.terminate() }
                }
            }
        }

        scope.launch {
            // Held weakly so the manager does not keep an old session alive; if it has been
            // collected, nothing is interrupted.
            var last: WeakReference<SpeechSession>? = null
            keyEvents
                .filter { it.keyCode == KeyCode.MIC }
                .distinctUntilChanged()
                .map {
                    when (it.keyAction) {
                        KeyEventAction.Up -> false
                        KeyEventAction.Down -> true
                    }
                }.onEach { isPressed ->
                    if (isPressed) {
                        logger.info { "Microphone button pressed" }
                    } else {
                        logger.info { "Microphone button released" }
                    }
                }
                .collectLatest { isPressed ->
                    if (!isPressed) return@collectLatest

                    fun openStream(): Stream {
                        // Stream parameters exist only after the adapter has been initialized.
                        val streamParameters = adapter.streamParameters ?: error("Stream parameters == null")
                        return adapter.openStream(streamParameters, CHUNK_SIZE)
                    }

                    try {
                        // Previous session, interrupted once the new one starts listening
                        val previousSession = last?.get()

                        val audioConfig = AudioFormat(
                            SAMPLE_RATE,
                            BITS_PER_SAMPLE,
                            CHANNELS,
                            AudioEncoding.LINEAR16,
                            ByteOrder.LITTLE_ENDIAN,
                            localizationContextFlow.value.locale
                        )
                        val speechSession = core().create(audioConfig)
                        // Recorded before the checks below, so a session that fails them is still
                        // the one the next press interrupts.
                        last = WeakReference(speechSession)

                        if (observeTranscriptionModeUseCase.isInTranscriptionMode()) {
                            speechSession.transcript()
                        }

                        // Both checks fail the session and return before any stream is opened.
                        if (!hasMicrophonePermission.value) {
                            speechSession.fail(MicrophoneUseNotPermittedException())
                            return@collectLatest
                        }

                        if (!core().connectionState.value.isSpaceContextAvailable) {
                            speechSession.fail(ClientNotConnectedException())
                            return@collectLatest
                        }

                        try {
                            // If the first open fails, the adapter is re-initialized and the open
                            // is tried once more. A second failure reaches the catch below and
                            // fails the session.
                            val stream = runCatching { openStream() }
                                .onFailure {
                                    logger.warn(it) { "Failed to initially open stream" }
                                    adapter.initialize()
                                    logger.warn { "Initialized again" }
                                }
                                .getOrElse { openStream() }

                            try {
                                // Re-read per session, so a config change takes effect at the next
                                // press.
                                enableRcuAudioFiltering = remoteConfig.get()?.enableRcuAudioFiltering ?: false
                                stream.start()
                                speechSession.open()
                                _isListening.update { true }
                                // The previous session is interrupted only after the new one is
                                // open and listening.
                                previousSession?.fail(InterruptedException())
                                totalFrames = 0
                                zeroFrames = 0
                                try {
                                    // On release, delay inside streamFrame throws
                                    // CancellationException. The handler keeps reading under
                                    // NonCancellable for 500 ms, so audio buffered up to the
                                    // release is still sent, then rethrows.
                                    while (isActive) {
                                        streamFrame(stream, speechSession)
                                    }
                                } catch (ex: Throwable) {
                                    logger.debug { "Mic button released, starting the countdown to drain any remaining audio" }
                                    val micButtonReleaseTimestamp = TimeSource.Monotonic.markNow()
                                    withContext(NonCancellable) {
                                        while (TimeSource.Monotonic.markNow() - micButtonReleaseTimestamp < 500.milliseconds) {
                                            streamFrame(stream, speechSession)
                                        }
                                    }
                                    throw ex
                                }
                            } finally {
                                // An exception thrown by the silence check replaces the one in
                                // flight. A release that ends in silence therefore reaches the
                                // handler below as SilenceDetectedException, not as cancellation.
                                _isListening.update { false }
                                runCatching { stream.stop() }
                                runCatching { stream.close() }
                                throwOnEmptyFrameMetrics()
                            }
                        } catch (t: Throwable) {
                            // Launched in the manager's scope rather than in this cancelled
                            // coroutine. A normal release closes the session; any other error
                            // fails it with that error.
                            scope.launch {
                                when (t) {
                                    is CancellationException -> {
                                        // Make sure SpeechSession is properly closed
                                        runCatching { speechSession.close() }
                                    }
                                    else -> speechSession.fail(t)
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        // Catches errors from creating or configuring the session, which has no
                        // stream to clean up yet.
                        logger.error("Unexpected error", t)
                    }
                }
        }
    }

    private suspend fun streamFrame(stream: Stream, speechSession: SpeechSession) {
        if (stream.readAvailable > 0) {
            // Reads at most one chunk. For example, 2500 available samples give a read of 1600,
            // and 700 give 700.
            val framesToRead = min(CHUNK_SIZE, stream.readAvailable)
            val buffer = ShortArray(framesToRead)
            stream.read(buffer, framesToRead)
            // The cleaning step rewrites the buffer in place and may return a shorter copy.
            val cleanedBuffer = buffer.cleanBuffer(enableRcuAudioFiltering)
            updateEmptyFrameMetrics(cleanedBuffer)
            speechSession.send(cleanedBuffer.toLittleEndianByteArray())
        }
        delay(STREAM_COLLECTOR_DELAY_MILLIS)
    }

    /**
     * With filtering on, an all-zero read longer than four samples comes back from cleanBuffer as
     * a single zero sample, so only that shape counts. Without filtering, a frame counts when
     * every sample is zero.
     */
    private fun updateEmptyFrameMetrics(frame: ShortArray) {
        totalFrames++
        if (enableRcuAudioFiltering) {
            if (frame.size == 1 && frame.first() == 0.toShort()) {
                zeroFrames++
            }
        } else {
            if (!frame.any { it != 0.toShort() }) {
                zeroFrames++
            }
        }
    }

    private fun throwOnEmptyFrameMetrics() {
        // Example: 20 frames with 18 zero throws, since 18 >= 18.0. With 10 zero it only warns,
        // since 10 >= 20 / 2.
        if (totalFrames < 10) return // not enough data to check
        if (zeroFrames == totalFrames) {
            val errorMessage = "Detected a total silence in the recorded audio"
            logger.error { errorMessage }
            throw SilenceDetectedException(errorMessage)
        }
        if (zeroFrames >= totalFrames * 0.9) {
            val errorMessage = "Detected that more than 90% of the audio frames of the recorded audio are silence"
            logger.error { errorMessage }
            throw SilenceDetectedException(errorMessage)
        }
        if (zeroFrames >= totalFrames / 2) {
            logger.warn { "Detected that more than 50% of the audio frames of the recorded audio are silence" }
        }
    }

    /**
     * Cancels both coroutines started in init, which also ends any session being streamed.
     */
    internal fun cancel() {
        scope.cancel()
    }
}

/**
 * Zero runs at least this long are kept; shorter ones are removed.
 */
@VisibleForTesting
const val burstLength = 4

/**
 * Removes runs of zero samples shorter than [burstLength], compacting the buffer in place.
 */
@VisibleForTesting
fun ShortArray.cleanBuffer(cleanEnabled: Boolean): ShortArray {
    if (!cleanEnabled) {
        return this
    }

    // outIdx never passes index, so each write only overwrites a sample that has already been
    // read.
    var outIdx = 0
    var prevZero = -1
    forEachIndexed { index, value ->
        when {
            // remember where the current run of zeros started
            value == (0.toShort()) -> if (prevZero == -1) prevZero = index
            else -> {
                if (prevZero != -1) {
                    // The run length is index - prevZero. For [5,0,0,7], the run of 2 is dropped,
                    // giving [5,7]; a run of four zeros would be copied back.
                    if (index - prevZero >= burstLength) {
                        for (n in prevZero until index) {
                            this[outIdx++] = this[n]
                        }
                    }
                }
                // A trailing run of zeros never reaches this branch, so the loop does not copy it
                // whatever its length.
                prevZero = -1

                this[outIdx++] = this[index]
            }
        }
    }

    // Nothing was dropped when outIdx equals the size, or equals the start of a trailing zero run
    // of at most burstLength. For example, [1,0,0] gives outIdx 1 and prevZero 1, so it is
    // returned with its zeros. [1,2,0,0,0,0,0] fails the first test (2 < 3) and is cut to [1,2].
    if (outIdx >= this.size - burstLength && outIdx == (if (prevZero == -1) this.size else prevZero)) {
        logger.debug {
            "Cleaning buffer found no zeros (or below the burst length threshold), " +
            "returning the buffer unchanged"
        }
        return this
    }

    // Reached only for all-zero input longer than burstLength; shorter all-zero buffers, and empty
    // ones, pass the check above and come back unchanged.
    if (outIdx == 0) {
        logger.debug {
            "Cleaning buffer found no data (all the input is zeros), " +
            "returning a dummy, one sample buffer to work around an audio processing bug in the cloud"
        }
        return ShortArray(1)
    }

    // The copy holds only the kept samples and leaves the scratch tail behind.
    val result = this.copyOf(outIdx)

    logger.debug {
        val zeros = this.size-outIdx
        val hasZeros = result.any { it == 0.toShort() }
        "Cleaning buffer found ${zeros} zeros, input buffer was ${this.size} samples, " +
                "output buffer is ${outIdx} samples (result has${if(hasZeros) "" else " NO"} zeros"
    }

    return result
}

private fun ShortArray.toLittleEndianByteArray(): ByteArray {
    // Each sample takes two bytes, low byte first, matching the LITTLE_ENDIAN order declared in
    // the session's AudioFormat.
    val outBuf = ByteBuffer.allocate(this.size * Short.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN).also {
        this.forEach { value -> it.putShort(value) }
    }
    return outBuf.array()
}
