package org.nortador.timers.agent

import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import mu.KotlinLogging
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Agent
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEvent
import org.nortador.agent.KeyEventContext
import org.nortador.timers.AlertSystem
import org.nortador.timers.ResourcesProvider
import org.nortador.timers.domain.ExtendedTimer
import org.nortador.timers.domain.ExtendedTimer.State.Finished
import org.nortador.timers.domain.ExtendedTimer.State.Paused
import org.nortador.timers.domain.ExtendedTimer.State.Running
import org.nortador.timers.domain.ExtendedTimer.Visibility
import org.nortador.timers.domain.ExtendedTimersBL

/**
 * The timer agent: carries out the timer intents (and the same names as actions, from shortcuts
 * and from the "which timer?" choices) on the business logic, and silences a ringing timer on the
 * keys it is given.
 *
 * Params: duration (seconds), tag and style (focus, snack, bathroom) for START_TIMER; duration for
 * EXTEND_TIMER; the other intents pick their timer by timer_id, tag or style, or take the only
 * timer they apply to.
 */
class ExtendedTimersAgent(
    private val timersBl: ExtendedTimersBL,
    private val timersAlertSystem: AlertSystem,
    private val json: Json,
    backgroundScope: CoroutineScope,
    private val timerResourceProvider: ResourcesProvider,
    private val handledKeysForTimerRing: List<String>,
    agentName: String,
    agentVersion: String,
) : Agent {

    companion object {
        const val START_TIMER = "START_TIMER"
        const val PAUSE_TIMER = "PAUSE_TIMER"
        const val RESUME_TIMER = "RESUME_TIMER"
        const val CANCEL_TIMER = "CANCEL_TIMER"
        const val EXTEND_TIMER = "EXTEND_TIMER"
        const val SHOW_TIMER = "SHOW_TIMER"
        const val HIDE_TIMER = "HIDE_TIMER"

        /**
         * Silences the ring while a timer rings, otherwise cancels a timer like CANCEL_TIMER.
         */
        const val STOP_TIMER = "STOP_TIMER"

        const val TIMER_ID_PARAM = "timer_id"

        /**
         * Names outside this set go to the Agent defaults, for intents and actions alike.
         */
        private val TIMER_OPERATIONS = setOf(
            START_TIMER, PAUSE_TIMER, RESUME_TIMER, CANCEL_TIMER, EXTEND_TIMER, SHOW_TIMER, HIDE_TIMER, STOP_TIMER
        )

        /**
         * Counts every timer, finished and hidden ones included.
         */
        const val MAX_TIMERS = 3
        /**
         * Caps both a new timer and the remaining time after an extension.
         */
        val MAX_DURATION = 24.hours
    }

    /**
     * Property names match the JSON keys, hence timer_id; duration is in whole seconds.
     */
    @Serializable
    data class TimerParams(
        val timer_id: String? = null,
        val tag: String? = null,
        val style: String? = null,
        val duration: Long? = null,
    )

    /**
     * Which carries the candidates the user must choose between.
     */
    private sealed interface Outcome {
        data object Done : Outcome
        data class Blocked(val message: String) : Outcome
        data class Which(val timers: List<ExtendedTimer>) : Outcome
    }

    private val logger = KotlinLogging.logger { }

    override val agentName: String = agentName
    override val agentVersion: String = agentVersion
    /**
     * The same keys handleKeyEvent reacts to.
     */
    override val keyCodes: List<String> = handledKeysForTimerRing

    /**
     * The timers as the space sees them, updated on every change.
     */
    override val agentContext: StateFlow<JsonObject> =
        timersBl.timers.map(::toContext)
            .stateIn(backgroundScope, SharingStarted.Eagerly, toContext(timersBl.timers.value))

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        if (intent.intent !in TIMER_OPERATIONS) {
            return super.handleIntent(intent, intentContext)
        }
        logger.debug { "Timer intent ${intent.intent}: ${intent.params}" }
        when (val outcome = execute(intent.intent, decode(intent.params))) {
            Outcome.Done -> Unit
            is Outcome.Blocked -> timersAlertSystem.intentBlocked(outcome.message, intentContext)
            is Outcome.Which -> intentContext.renderBlocked(timerResourceProvider.getWhichTimer()) {
                // Each choice repeats the same operation with the original params plus timer_id,
                // so it resolves to exactly that timer.
                outcome.timers.forEach { timer ->
                    addAction(titleOf(timer), intent.intent, withTimerId(intent.params, timer.id))
                }
            }
        }
    }

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        if (action.action !in TIMER_OPERATIONS) {
            return super.handleAction(action, actionContext)
        }
        logger.debug { "Timer action ${action.action}: ${action.params}" }
        // An action has no one to ask, so a block or a choice is only logged.
        when (val outcome = execute(action.action, decode(action.params))) {
            Outcome.Done -> Unit
            else -> logger.warn { "Timer action ${action.action} not carried out: $outcome" }
        }
    }

    override suspend fun handleKeyEvent(keyEvent: KeyEvent, keyEventContext: KeyEventContext) {
        // A key does nothing here unless a ring is sounding.
        if (keyEvent.keyCode in handledKeysForTimerRing && timersBl.isPlayingSound()) {
            timersBl.stopSound()
        }
    }

    private fun decode(params: JsonObject?): TimerParams =
        params?.let { json.decodeFromJsonElement<TimerParams>(it) } ?: TimerParams()

    private suspend fun execute(operation: String, params: TimerParams): Outcome {
        val cannotDoThat = timerResourceProvider.getErrorCannotDoThat()
        return when (operation) {
            START_TIMER -> start(params)
            PAUSE_TIMER -> onTimer(
                params,
                applies = { it.state == Running },
                notApplicable = { if (it.state == Paused) timerResourceProvider.getAlreadyPaused() else cannotDoThat },
            ) { timersBl.pause(it.id) }
            RESUME_TIMER -> onTimer(
                params,
                applies = { it.state != Running },
                notApplicable = { timerResourceProvider.getAlreadyRunning() },
            ) { timersBl.resume(it.id) }
            CANCEL_TIMER -> onTimer(params, applies = { true }, notApplicable = { cannotDoThat }) {
                timersBl.cancel(it.id)
            }
            // While any ring sounds this only silences it, whichever timer rings, and cancels
            // nothing; otherwise it cancels with the same params.
            STOP_TIMER -> if (timersBl.isPlayingSound()) {
                timersBl.stopSound()
                Outcome.Done
            } else {
                execute(CANCEL_TIMER, params)
            }
            EXTEND_TIMER -> {
                // Missing, zero or negative durations are blocked with the missing-duration text,
                // or cannot-do-that when that text is null.
                val duration = params.duration?.seconds?.takeIf { it.isPositive() }
                    ?: return Outcome.Blocked(timerResourceProvider.getMissingDuration() ?: cannotDoThat)
                onTimer(
                    params,
                    applies = { (if (it.state == Finished) duration else it.remainingDuration + duration) <= MAX_DURATION },
                    notApplicable = { timerResourceProvider.getErrorTooLong() },
                ) { timersBl.extend(it.id, duration) }
            }
            SHOW_TIMER -> onTimer(
                params,
                applies = { it.visibility == Visibility.Hidden },
                notApplicable = { timerResourceProvider.getAlreadyShown() },
            ) { timersBl.show(it.id) }
            HIDE_TIMER -> onTimer(
                params,
                applies = { it.visibility == Visibility.Visible },
                notApplicable = { timerResourceProvider.getAlreadyHide() },
            ) { timersBl.hide(it.id) }
            else -> Outcome.Blocked(cannotDoThat)
        }
    }

    private fun start(params: TimerParams): Outcome {
        // Unlike EXTEND_TIMER, a missing or non-positive duration gives cannot-do-that.
        val duration = params.duration?.seconds?.takeIf { it.isPositive() }
            ?: return Outcome.Blocked(timerResourceProvider.getErrorCannotDoThat())
        if (duration > MAX_DURATION) {
            return Outcome.Blocked(timerResourceProvider.getErrorTooLong())
        }
        if (timersBl.timers.value.size >= MAX_TIMERS) {
            return Outcome.Blocked(timerResourceProvider.getErrorMultipleTimers())
        }
        // The id is a random UUID; an unknown or missing style becomes Default.
        timersBl.create(UUID.randomUUID().toString(), params.tag, styleOf(params.style), duration)
        return Outcome.Done
    }

    /**
     * Picks the timer: the one the params name, or else the only timer, or else the only timer
     * the operation applies to. Several left to choose from asks which.
     */
    private suspend fun onTimer(
        params: TimerParams,
        applies: (ExtendedTimer) -> Boolean,
        notApplicable: (ExtendedTimer) -> String,
        command: suspend (ExtendedTimer) -> Unit,
    ): Outcome {
        val timers = timersBl.timers.value
        // Only the first selector given counts: timer_id, then tag ignoring case, then style. An
        // unknown style name matches Default timers.
        val candidates = when {
            params.timer_id != null -> timers.filter { it.id == params.timer_id }
            params.tag != null -> timers.filter { it.tag.equals(params.tag, ignoreCase = true) }
            params.style != null -> timers.filter { it.style == styleOf(params.style) }
            else -> timers
        }
        // A single candidate is taken even when the operation does not apply to it, so the check
        // below can report why.
        val timer = when (candidates.size) {
            0 -> return Outcome.Blocked(timerResourceProvider.getErrorCannotDoThat())
            1 -> candidates.single()
            else -> {
                val applicable = candidates.filter(applies)
                when (applicable.size) {
                    // Picked only so notApplicable can explain why nothing applies.
                    0 -> candidates.first()
                    1 -> applicable.single()
                    else -> return Outcome.Which(applicable)
                }
            }
        }
        // Needed for the single-candidate and none-applicable paths; the other path already passed
        // it.
        if (!applies(timer)) {
            return Outcome.Blocked(notApplicable(timer))
        }
        command(timer)
        return Outcome.Done
    }

    private fun styleOf(style: String?): ExtendedTimer.Style =
        ExtendedTimer.Style.entries.firstOrNull { it.name.equals(style, ignoreCase = true) }
            ?: ExtendedTimer.Style.Default

    /**
     * A timer with an empty tag is titled by its remaining time, such as "04:05".
     */
    private fun titleOf(timer: ExtendedTimer): String =
        timer.tag.ifBlank { timer.remaining }

    /**
     * Keeps every original param and adds or replaces timer_id.
     */
    private fun withTimerId(params: JsonObject?, id: String): JsonObject =
        JsonObject((params ?: JsonObject(emptyMap())) + (TIMER_ID_PARAM to JsonPrimitive(id)))

    /**
     * The id goes out under the same key the intents read, so it can be sent back as is.
     */
    private fun toContext(timers: List<ExtendedTimer>): JsonObject = buildJsonObject {
        put("timers", buildJsonArray {
            timers.forEach { timer ->
                add(buildJsonObject {
                    put(TIMER_ID_PARAM, timer.id)
                    put("tag", timer.tag)
                    put("style", timer.style.name.lowercase())
                    // The state's toString is its data object name, so Running gives "running".
                    put("state", timer.state.toString().lowercase())
                    // Whole seconds, truncated: 4,999 ms gives 4.
                    put("remaining", timer.remainingDuration.inWholeSeconds)
                    put("visible", timer.visibility == Visibility.Visible)
                })
            }
        })
    }
}
