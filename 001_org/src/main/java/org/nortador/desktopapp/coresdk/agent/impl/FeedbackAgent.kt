/*
 * Turns thumbs-up and thumbs-down remote-control releases into feedback. Each accepted release
 * sends a positive or negative rating to FeedbackService with RCU as the input. It then emits a
 * FeedbackEvent on a shared flow that the UI observes through ObserveFeedbackUseCase. A
 * KeyEventDampener built from the stage config filters releases before anything is sent. render is
 * the only place that emits to the flow.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import java.util.UUID
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventDampener
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventDampenerImpl
import org.nortador.desktopapp.http.commands.UnableToHandleException
import org.nortador.desktopapp.service.FeedbackInput
import org.nortador.desktopapp.service.FeedbackService
import org.nortador.desktopapp.service.FeedbackType
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.FeedbackEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase

class FeedbackAgent(
    private val feedbackService: FeedbackService,
    config: StageConfig
): DesktopAppAgent, ObserveFeedbackUseCase {

    companion object {
        const val AGENT_NAME = "Feedback"
        const val AGENT_VERSION = "1.0.0"
    }
    override val agentName = AGENT_NAME
    override var agentVersion = AGENT_VERSION

    /**
     * With no replay, a collector that subscribes later misses earlier feedback. The one extra
     * slot lets tryEmit succeed without suspending.
     */
    private val _feedbackEvents = MutableSharedFlow<FeedbackEvent>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    private val _feedbackCodes: Set<KeyCode> = setOf(
        KeyCode.THUMBS_DOWN,
        KeyCode.THUMBS_UP,
    )
    private val keyEventDampener: KeyEventDampener = KeyEventDampenerImpl(_feedbackCodes, config)

    override val managedShortPressKeyCodes: Set<KeyCode> = _feedbackCodes

    override suspend fun handleKeyEvent(event: KeyEvent) {
        // Any key outside the two feedback keys is rejected with an exception rather than ignored.
        if (!_feedbackCodes.contains(event.keyCode)) throw UnableToHandleException("not supported key code: " + event.keyCode.name)

        // Only the Up action counts, so a press sends feedback at most once.
        if (event.keyAction != KeyEventAction.Up) {
            return
        }

        // A release is dropped whenever allow() returns false for its key.
        if (!keyEventDampener.allow(event.keyCode)) {
            return
        }

        // Only THUMBS_UP can reach else, so else means positive.
        val feedbackType = when (event.keyCode) {
            KeyCode.THUMBS_DOWN -> FeedbackType.NEGATIVE
            else -> FeedbackType.POSITIVE
        }

        // render runs only after send returns, so a throwing send shows no message.
        feedbackService.send(feedbackType, FeedbackInput.RCU)

        // A fresh requestId per event lets identical messages be shown as separate events.
        render(
            FeedbackEvent(
                message = Strings.FEEDBACK_AGENT_FEEDBACK_MESSAGE,
                requestId = UUID.randomUUID().toString()
            )
        )
    }

    override val feedbackEvents: SharedFlow<FeedbackEvent> get() = _feedbackEvents.asSharedFlow()

    override fun render(event: FeedbackEvent) {
        // When a slow collector still holds the previous event, the oldest pending event is dropped
        // and tryEmit still succeeds.
        check(_feedbackEvents.tryEmit(event))
    }
}
