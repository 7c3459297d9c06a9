package org.nortador.desktopapp.ptt

import java.nio.ByteBuffer
import java.nio.ByteOrder
import mu.KotlinLogging
import org.jetbrains.annotations.VisibleForTesting

/**
 * Buffer length passed when the stream is opened on non-remote form factors; 1600 samples per
 * read.
 */
private const val PA_FRAMES_PER_BUFFER = 1600

private const val FRAME_DURATION = .1

private const val FRAME_SIZE = 1600

private val logger = KotlinLogging.logger {}

private const val enableRcuAudioFilteringDefault = false

class SpeechSessionManager(
    private val formFactor : FormFactor,
    private val watsonSdk: WatsonSdk,
    private val audioStreamImpl: AudioStreamImpl,
    private val desktopSkinService: DesktopSkinService
) {
    var speechStream : Stream? = null

    /**
     * The remote control form factor uses the push worker and every other form factor uses the
     * pull worker; the callback below is chosen by the same test.
     */
    private val getSpeechWorker =
        if (formFactor == FormFactor.REMOTE_CONTROL)
            GetSpeechPushWorker()
        else
            GetSpeechPullWorker()

    private val callback : GetSpeechWorker.Callback =
        if (formFactor == FormFactor.REMOTE_CONTROL)
            object : GetSpeechWorker.Callback {
                override suspend fun start() {

                    // Falls back to no filtering when no skin is loaded or the skin leaves the
                    // flag unset.
                    val enableRcuAudioFiltering =
                        desktopSkinService.skin?.rcuAudioFiltering ?: enableRcuAudioFilteringDefault

                    // The stream is started before it is published and handed to the SDK, so the
                    // first read never sees an unstarted stream.
                    val captureStream = audioStreamImpl.getSpeechStream(enableRcuAudioFiltering, FRAME_SIZE).also {
                        it.start()
                    }

                    speechStream = captureStream

                    watsonSdk.voiceStream(
                        audioStream = captureStream,
                        onConnect = Recorder.Companion::beep,
                        onRead = GetSpeechWorker.onFrame(FRAME_DURATION, captureStream, enableRcuAudioFiltering) { data, size ->
                            onRead(data, size)
                        },
                        onDone = GetSpeechWorker.onStopWorker
                    )
                }

                override suspend fun stop() {
                    // Stop comes before abort and close, and the field is cleared afterwards, so a
                    // second stop call finds null and only stops the SDK again.
                    speechStream?.let {stream ->
                        stream.stop()
                        stream.abort()
                        stream.close()
                    }

                    speechStream = null

                    watsonSdk.stop()
                }
            }
        else
            object : GetSpeechWorker.Callback {
                override suspend fun start() {

                    val enableRcuAudioFiltering =
                        desktopSkinService.skin?.rcuAudioFiltering ?: enableRcuAudioFilteringDefault

                    // Same as the remote control path except for the buffer length constant; both
                    // currently equal 1600.
                    val captureStream = audioStreamImpl.getSpeechStream(enableRcuAudioFiltering, PA_FRAMES_PER_BUFFER).also {
                        it.start()
                    }

                    speechStream = captureStream

                    watsonSdk.voiceStream(
                        audioStream = captureStream,
                        onConnect = Recorder.Companion::beep,
                        onRead = GetSpeechWorker.onFrame(FRAME_DURATION, captureStream, enableRcuAudioFiltering) { data, size ->
                            onRead(data, size)
                        },
                        onDone = GetSpeechWorker.onStopWorker
                    )
                }

                override suspend fun stop() {
                    speechStream?.let {stream ->
                        stream.stop()
                        stream.abort()
                        stream.close()
                    }

                    speechStream = null

                    watsonSdk.stop()
                }
            }

    fun initiateSpeech() {
        logger.debug { "SpeechSessionManager - initiateSpeech" }

        getSpeechWorker.onStartRequest(callback)
    }

    /**
     * The assistant reset is requested before the worker stops, so it is issued while the session
     * is still running.
     */
    fun terminateSpeech(resetAssistant: Boolean) {
        logger.debug { "SpeechSessionManager - terminateSpeech" }

        if (resetAssistant) {
            watsonSdk.initiateResetAssistant()
        }

        getSpeechWorker.onStopRequest()
    }
}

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

    var outIdx = 0
    var prevZero = -1
    // prevZero holds the start index of the current zero run, or -1 when not inside one. Runs of
    // at least burstLength zeros are copied back; shorter runs are dropped. Writes never overtake
    // reads because outIdx <= index.
    forEachIndexed { index, value ->
        when {
            // remember where the current run of zeros started
            value == (0.toShort()) -> if (prevZero == -1) prevZero = index
            else -> {
                if (prevZero != -1) {
                    // Example: zeros at indices 2..4 followed by a nonzero value at 5 give 5 - 2 =
                    // 3, which is below 4, so the run is dropped.
                    if (index - prevZero >= burstLength) {
                        for (n in prevZero until index) {
                            this[outIdx++] = this[n]
                        }
                    }
                }
                prevZero = -1

                this[outIdx++] = this[index]
            }
        }
    }

    // A zero run that reaches the end of the buffer is never copied, because copying only happens
    // when a nonzero sample follows. If this check fails, those trailing zeros are cut off.
    if (outIdx >= this.size - burstLength) {
        logger.debug {
            "Cleaning buffer found no zeros (or below the burst length threshold), " +
            "returning the buffer unchanged"
        }
        return this
    }

    // An empty result is replaced by a single zero sample, so callers always get at least one
    // sample.
    if (outIdx == 0) {
        logger.debug {
            "Cleaning buffer found no data (all the input is zeros), " +
            "returning a dummy, one sample buffer to work around an audio processing bug in the cloud"
        }
        return ShortArray(1)
    }

    // The array was compacted in place above, so only its first outIdx samples are valid output.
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
    // Each sample becomes two bytes, low byte first; for example, 0x0102 becomes 02 01.
    val outBuf = ByteBuffer.allocate(this.size * Short.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN).also {
        this.forEach { value -> it.putShort(value) }
    }
    return outBuf.array()
}
