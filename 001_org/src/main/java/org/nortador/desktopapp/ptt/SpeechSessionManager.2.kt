/*
 * Runs a push-to-talk speech session. The form factor decides, once at construction, whether a
 * push worker or a pull worker drives the session and which callback that worker gets.
 * initiateSpeech hands the callback to the worker. The callback's start opens and starts a capture
 * stream, stores it in speechStream and streams it to watsonSdk. Its stop shuts down the stored
 * stream and stops the SDK, and terminateSpeech can reset the assistant before asking the worker
 * to stop.
 */
package org.nortador.desktopapp.ptt

import java.nio.ByteBuffer
import java.nio.ByteOrder
import mu.KotlinLogging
import org.jetbrains.annotations.VisibleForTesting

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
    /**
     * start sets this field and stop clears it, so stop can find the stream it has to shut down.
     */
    var speechStream : Stream? = null

    private val getSpeechWorker =
        if (formFactor == FormFactor.REMOTE_CONTROL)
            GetSpeechPushWorker()
        else
            GetSpeechPullWorker()

    /**
     * The two callbacks differ only in the frames-per-buffer constant passed to getSpeechStream;
     * both constants are 1600, so they request the same buffer size.
     */
    private val callback : GetSpeechWorker.Callback =
        if (formFactor == FormFactor.REMOTE_CONTROL)
            object : GetSpeechWorker.Callback {
                override suspend fun start() {

                    // Falls back to false when there is no skin or the skin leaves the flag null;
                    // the same value goes to both stream creation and onFrame, so the two agree.
                    val enableRcuAudioFiltering =
                        desktopSkinService.skin?.rcuAudioFiltering ?: enableRcuAudioFilteringDefault

                    // The stream is started before it is handed to voiceStream, and it is stored
                    // so that a later stop can shut it down.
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
                    // Stops, aborts and closes the stream in that order; when no stream is stored,
                    // this teardown is skipped but watsonSdk.stop still runs.
                    speechStream?.let {stream ->
                        stream.stop()
                        stream.abort()
                        stream.close()
                    }

                    // Cleared so that a repeated stop does not touch the closed stream again.
                    speechStream = null

                    watsonSdk.stop()
                }
            }
        else
            object : GetSpeechWorker.Callback {
                override suspend fun start() {

                    val enableRcuAudioFiltering =
                        desktopSkinService.skin?.rcuAudioFiltering ?: enableRcuAudioFilteringDefault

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

    fun terminateSpeech(resetAssistant: Boolean) {
        logger.debug { "SpeechSessionManager - terminateSpeech" }

        // The reset is requested before the worker is told to stop.
        if (resetAssistant) {
            watsonSdk.initiateResetAssistant()
        }

        getSpeechWorker.onStopRequest()
    }
}
