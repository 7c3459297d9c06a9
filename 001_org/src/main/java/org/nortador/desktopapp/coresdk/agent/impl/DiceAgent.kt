/*
 * Receives dice results as an intent or action named DICE_RESULT, decodes the "results" JSON into
 * DTOs and shows them through ShowDiceUseCase when the remote config enables dice. After each
 * show, a coroutine on the default dispatcher waits five seconds and then calls HideDiceUseCase.
 * closeDiceJob holds that pending hide so that a later result can replace it. Any other intent or
 * action goes to the DesktopAppAgent default handler.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import mu.KotlinLogging
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.common.coroutines.DispatcherProvider
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.device.data.DiceResultDTO
import org.nortador.desktopapp.device.data.toDomain
import org.nortador.sharedui.viewmodels.usecases.HideDiceUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowDiceUseCase

class DiceAgent(
    private val showDiceUseCase: ShowDiceUseCase,
    private val hideDiceUseCase: HideDiceUseCase,
    private val remoteConfig: RemoteConfig,
    private val dispatcherProvider: DispatcherProvider,
    private val json: Json
) : DesktopAppAgent {

    companion object {
        const val AGENT_NAME = "DesktopDiceResultAgent"
        const val AGENT_VERSION = "1.0.0"
        const val RESULTS_PARAM_KEY = "results"
        const val DICE_RESULT_ACTION = "DICE_RESULT"

        private val DICE_DISPLAY_RESULT = 5.toDuration(DurationUnit.SECONDS)
    }

    private val logger = KotlinLogging.logger { }
    /**
     * Holds the pending hide timer, or null before the first shown result.
     */
    private var closeDiceJob: Job? = null
    override val agentName = AGENT_NAME
    override var agentVersion = AGENT_VERSION

    override val managedShortPressKeyCodes: Set<KeyCode> =
        setOf(
        )

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        // Intents and actions share handleDiceResults, so a result behaves the same either way.
        // The return keeps it from also reaching the default handler.
        if (intent.intent == DICE_RESULT_ACTION) {
            logger.debug { "Handling dice result intent with params: ${intent.params}" }
            handleDiceResults(intent.params)
            return
        }

        super.handleIntent(intent, intentContext)
    }

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        if (action.action == DICE_RESULT_ACTION) {
            logger.debug { "Handling dice result action with params: ${action.params}" }
            handleDiceResults(action.params)
            return
        }

        super.handleAction(action, actionContext)
    }

    override suspend fun handleKeyEvent(event: KeyEvent) {
        throw UnsupportedOperationException()
    }

    private fun handleDiceResults(params: JsonObject?) {
        // The flag is read for each result, so a config change applies to the next result. A null
        // config or an enableDice that is not true drops the result without scheduling a hide.
        val flags = remoteConfig.get()
        if (flags?.enableDice != true) {
            return
        }

        // A null params object or a missing "results" key gives an empty list. A value that does
        // not decode as a list of DiceResultDTO makes decodeFromJsonElement throw to the caller.
        val diceResults = (params?.get(RESULTS_PARAM_KEY)?.let {
            json.decodeFromJsonElement<List<DiceResultDTO>>(it)
        }) ?: emptyList()

        // An empty list neither shows nor hides, so dice already on screen keep their current
        // timer.
        if (diceResults.isNotEmpty()) {
            showDiceUseCase(diceResults.map { it.toDomain() })
            closeDiceAfterADelay()
        } else {
            logger.warn { "No dice results to show." }
        }
    }

    private fun closeDiceAfterADelay() {
        // A newer result cancels the earlier result's timer, so each result shows its full five
        // seconds.
        closeDiceJob?.cancel()
        closeDiceJob = CoroutineScope(dispatcherProvider.default()).launch {
            delay(DICE_DISPLAY_RESULT)
            hideDiceUseCase()
        }
    }
}
