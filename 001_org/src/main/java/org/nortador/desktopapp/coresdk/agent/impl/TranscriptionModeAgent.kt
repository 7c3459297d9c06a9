/*
 * Turns a long press of the CHAT key into a toggle of notes transcription mode, and while that
 * mode is on, forwards each final user transcript to the transcription service. Long-press keys
 * are offered only when remote config is present and enables the feature. handleLongPressEvent
 * toggles the mode through the lazily resolved mode use case, publishes a hint or end message, and
 * saves a transition when the mode turns off. A coroutine started at construction collects final
 * transcripts and reports empty or failed sends on a separate error flow.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.http.commands.UnableToHandleException
import org.nortador.desktopapp.service.TranscriptionModeService
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.richText
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.TranscriptionModeRenderError
import org.nortador.sharedui.viewmodels.usecases.TranscriptionModeRenderEvent

/**
 * Agent that handles transcription mode functionality
 * When long-press CHAT button is pressed, it toggles transcription mode on/off
 * When in notes transcription mode, sends final transcriptions to the backend
 */
class TranscriptionModeAgent(
    private val transcriptionModeService: TranscriptionModeService,
    private val observeUserTranscriptionUseCase: Lazy<ObserveUserTranscriptionUseCase>,
    private val observeTranscriptionModeUseCase: Lazy<ObserveTranscriptionModeUseCase>,
    private val remoteConfig: RemoteConfig,
    scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) : DesktopAppAgent, ObserveTranscriptionRenderUseCase {
    override val agentName = AGENT_NAME
    override var agentVersion = AGENT_VERSION

    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = emptySet()
    override val managedLongPressKeyCodes : Set<KeyCode>
        get() {
            // This getter runs and logs on every read, so a config change takes effect on the next
            // read; a null config means no long-press keys are managed.
            val config = remoteConfig.get() ?: return emptySet()
            val enabled = config.enableTranscriptionMode
            logger.info { "Transcription mode is ${if (enabled) "enabled" else "disabled"} in remote config" }
            return if (enabled) _handledLongPressKeyCodes else emptySet()
        }

    private val _handledLongPressKeyCodes = setOf(KeyCode.CHAT)
    /**
     * Short presses are never claimed because managedShortPressKeyCodes is empty, so any call here
     * throws.
     */
    override suspend fun handleKeyEvent(event: KeyEvent) = throw UnsupportedOperationException()

    override suspend fun handleLongPressEvent(event: KeyEvent) {
        // This rejects any key other than CHAT even if the caller routed it here.
        if (event.keyCode !in _handledLongPressKeyCodes) {
            throw UnableToHandleException("Key code can't be handled: ${event.keyCode.name}")
        }

        // Toggle transcription mode
        val updatedState = observeTranscriptionModeUseCase.value.toggleNotesTranscriptionMode()
        logger.info { "Transcription mode state changed to: $updatedState" }

        // The message is published before the transition is saved, so if the emit check throws,
        // saveTransition is skipped for this toggle.
        publishEvent(
            TranscriptionModeRenderEvent(
                richText {
                    if (updatedState) {
                        t(Strings.TRANSCRIPTION_MODE_HINT)
                    } else {
                        t(Strings.SESSION_TRANSCRIPTION_MODE_END)
                    }
                }
            )
        )

        // A transition is saved only when the toggle turns the mode off (false); turning it on
        // saves nothing.
        if (!updatedState) {
            // End transcription mode and save the new state.
            logger.info { "Saving a new transition after transcription mode was toggled off" }
            transcriptionModeService.saveTransition()
        }
    }


    /**
     * Each call wraps the same underlying flow, so all collectors see the same events.
     */
    override fun getEvents(): SharedFlow<TranscriptionModeRenderEvent> = _renderEvents.asSharedFlow()
    override fun publishEvent(renderEvent: TranscriptionModeRenderEvent) {
        val emitted = _renderEvents.tryEmit(renderEvent)
        // With no subscribers the event is dropped and tryEmit still returns true; the check fails
        // only when a subscriber's one-slot buffer is already full.
        check(emitted) { "Failed to emit transcription mode render event: $renderEvent" }
    }

    override fun getErrors(): SharedFlow<TranscriptionModeRenderError> = _renderErrors.asSharedFlow()

    /**
     * This is called only from the transcript collector and carries the transcript's requestId so
     * the error can be matched to its request.
     */
    private fun renderError(message: String, requestId: String) {
        val renderError = TranscriptionModeRenderError(message, requestId)
        val emitted = _renderErrors.tryEmit(renderError)
        check(emitted) { "Failed to emit transcription mode render error: $renderError" }
    }

    companion object {
        const val AGENT_NAME = "TranscriptionModeAgent"
        const val AGENT_VERSION = "1.0.0"
    }

    /**
     * With replay 0, late subscribers miss earlier events, and extraBufferCapacity 1 lets one
     * event wait for a slow collector before tryEmit returns false.
     */
    private val _renderEvents = MutableSharedFlow<TranscriptionModeRenderEvent>(
        replay = 0,
        extraBufferCapacity = 1,
    )

    private val _renderErrors = MutableSharedFlow<TranscriptionModeRenderError>(
        replay = 0,
        extraBufferCapacity = 1,
    )
    /**
     * Property initializers and the init block run in declaration order, so both flows and this
     * logger exist before the collector below starts.
     */
    private val logger = KotlinLogging.logger { }

    /**
     * This init block must stay after the flow and logger properties, or the collector could reach
     * them before they are initialized.
     */
    init {
        // Handle final transcriptions when in notes transcription mode
        scope.launch {
            // Each transcript is sent in turn: a newer one waits for the send in progress.
            observeUserTranscriptionUseCase.value.finalUnprocessedTranscription.collect { transcript ->
                logger.info { "Received final unprocessed transcription: $transcript" }
                // Both modes are read fresh for each transcript, so a toggle affects the next
                // transcript received. Notes mode on with input mode also on still skips the send.
                if (observeTranscriptionModeUseCase.value.isInNotesTranscriptionMode() && !observeTranscriptionModeUseCase.value.isInInputTranscriptionMode()) {
                    logger.info { "Transcription mode is active, sending transcription to service" }
                    try {
                        val text = transcript.text

                        // Empty transcripts are not sent to the backend.
                        if (text.isEmpty()) {
                            logger.info { "Transcription text is empty, will not be sent to the backend" }
                            // If this emit fails, check throws inside the try, and the catch then
                            // emits a second error. A failure there is logged and the
                            // collection continues.
                            renderError(
                                richText { t(Strings.TRANSCRIPTION_MODE_ERROR_EMPTY_TRANSCRIPT) },
                                transcript.requestId
                            )
                            // This ends handling of this transcript only; the collection goes on
                            // with the next one.
                            return@collect
                        }
                        transcriptionModeService.send(text)
                    } catch (e: Throwable) {
                        // Any failure from the send or the emit is caught here, so one bad
                        // transcript does not stop the collector.
                        logger.error(e) { "Failed to send transcription to service" }
                        // A failed emit here is logged, and later transcripts are still
                        // handled.
                        runCatching {
                            renderError(
                                richText { t(Strings.TRANSCRIPTION_MODE_ERROR_SENDING_TRANSCRIPT) },
                                transcript.requestId
                            )
                        }.onFailure { logger.warn(it) { "Failed to publish transcription mode render error" } }
                    }
                }
            }
        }
    }
}
