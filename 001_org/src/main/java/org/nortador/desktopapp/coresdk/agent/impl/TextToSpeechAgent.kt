package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.ActionDispatcher
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.sharedui.viewmodels.usecases.ObserveTextToSpeechRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.TextToSpeechPlayRequest

class TextToSpeechAgent(
    private val player: TextToSpeechPlayer
) : DesktopAppAgent, ObserveTextToSpeechRequestUseCase {

    override val agentName: String = AGENT_NAME

    override var agentVersion: String = "1.1.0"

    /**
     * With no replay and a one-slot extra buffer, a request emitted while nobody collects is
     * dropped, and emit suspends only if a collector is still busy with the buffered request.
     */
    private val playRequests = MutableSharedFlow<TextToSpeechPlayRequest>(replay = 0, extraBufferCapacity = 1)

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        // Action names match case-insensitively, so "speak" and "Speak" also reach SPEAK_ACTION.
        when (action.action.uppercase()) {
            SPEAK_ACTION -> {
                // SPEAK requires params; a missing params object throws here before anything is
                // played.
                val params = Json.decodeFromJsonElement<TextToSpeechActionParams>(action.params!!)

                // Speech always starts before the render request is emitted, whatever the render
                // option is.
                player.play(params.text)

                when (val renderOption = params.renderOption) {
                    // If we got no requested render option, just render the original text
                    null -> playRequests.emit(
                        TextToSpeechPlayRequest(
                            text = params.text,
                            requestId = actionContext.requestId
                        )
                    )
                    // If we got a request to not render the text
                    NoRender -> { }
                    // If we got a request to render alternative text
                    is RenderAlt -> playRequests.emit(
                        TextToSpeechPlayRequest(
                            text = renderOption.text,
                            requestId = actionContext.requestId
                        )
                    )

                }
            }
            INTERRUPT_ACTION -> player.interrupt()
            else -> super.handleAction(action, actionContext)
        }
    }

    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = emptySet()

    override suspend fun handleKeyEvent(event: KeyEvent) {
        // This agent manages no keys, so no key event is expected to reach it.
        throw UnsupportedOperationException()
    }

    override val textToSpeechRequests: Flow<TextToSpeechPlayRequest> get() = playRequests.asSharedFlow()

    companion object {
        const val AGENT_NAME = "textToSpeech"
        const val SPEAK_ACTION = "SPEAK"
        const val INTERRUPT_ACTION = "INTERRUPT"
    }
}

/**
 * Speaks using TTS.
 *
 * This function requires text to speak but, optionally, a separate text to render.
 *
 * @param text The text to speak.
 * @param renderText The text to render in the UI. If `null`, then the same text from [text] will be rendered. Only
 * change this if the semantics of [text] (the spoken text) are different to what is useful to be shown, allowing you
 * to send a different text to be rendered instead.
 */
suspend fun ActionDispatcher.speak(text: String, renderText: String? = null) {
    // A null renderText becomes a null render option, so the agent renders the spoken text itself.
    speak(
        text = text,
        params = renderText?.let { RenderAlt(it) }
    )
}

/**
 * Speaks using TTS without rendering the text in the UI.
 *
 * @param text The text to speak.
 */
suspend fun ActionDispatcher.speakWithoutRender(text: String) {
    speak(
        text = text,
        params = NoRender,
    )
}

private suspend fun ActionDispatcher.speak(text: String, params: TextToSpeechActionRenderOption?) {
    // Fails fast when no agent is registered under AGENT_NAME rather than silently skipping
    // speech.
    val agent = get(TextToSpeechAgent.AGENT_NAME)
        ?: error("'${TextToSpeechAgent.AGENT_NAME}' agent not available")
    val jsonParams = TextToSpeechActionParams(text, params)
    // The params are sent as a JSON object, which the agent decodes back into
    // TextToSpeechActionParams.
    val jsonObject = Json.encodeToJsonElement(jsonParams).jsonObject
    agent.dispatchAction(action = TextToSpeechAgent.SPEAK_ACTION, params = jsonObject)
}
