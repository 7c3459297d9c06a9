package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.nortador.agent.IntentImpl
import org.nortador.common.coroutines.DispatcherProvider
import org.nortador.sharedui.dice.domain.DiceResult
import org.nortador.sharedui.viewmodels.usecases.HideDiceUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowDiceUseCase

/** J25: DICE_RESULT shows the dice for 5 s, only with the dice flag on and only with results. */
class DiceAgentTest {

    private val screen = mutableListOf<String>()
    private val show = object : ShowDiceUseCase {
        override fun invoke(diceResults: List<DiceResult>) { screen += "show $diceResults" }
    }
    private val hide = object : HideDiceUseCase {
        override fun invoke() { screen += "hide" }
    }

    private fun intent(params: String) = IntentImpl("DICE_RESULT", null, Json.parseToJsonElement(params).jsonObject)

    @Test
    fun `results are shown for five seconds each, without the dice flag or without results nothing shows`() = runTest {
        // DispatcherProvider.default() hands the agent this test dispatcher, so its hide delay
        // runs on the virtual clock of testScheduler and advanceTimeBy moves it.
        val dispatcher = StandardTestDispatcher(testScheduler)
        val dispatchers = object : DispatcherProvider {
            override fun default(): CoroutineDispatcher = dispatcher
        }
        fun agent(enableDice: Boolean?) = DiceAgent(show, hide, remoteConfigOf(enableDice?.let { flags(dice = it) }), dispatchers, Json { ignoreUnknownKeys = true })

        // Null flags means the config has fetched nothing, and false means the dice flag was
        // fetched off. Neither shows anything, and neither do an empty or a missing "results".
        agent(enableDice = null).handleIntent(intent("""{"results": [{"sides": 6, "result": 4}]}"""), NoIntentContext)
        agent(enableDice = false).handleIntent(intent("""{"results": [{"sides": 6, "result": 4}]}"""), NoIntentContext)
        val dice = agent(enableDice = true)
        dice.handleIntent(intent("""{"results": []}"""), NoIntentContext)
        dice.handleIntent(intent("""{"other": 1}"""), NoIntentContext)
        assertEquals(emptyList(), screen)

        // The Json given to the agent ignores unknown keys, so the extra "color" field must not
        // stop the results from showing.
        dice.handleIntent(intent("""{"results": [{"sides": 6, "result": 4, "color": "red"}, {"sides": 6, "result": 2}]}"""), NoIntentContext)
        assertEquals(listOf("show ${listOf(DiceResult(6, 4), DiceResult(6, 2))}"), screen)
        // 4.9 s and then 0.2 s bracket the five seconds: there is no hide at 4.9 s, and there is
        // one by 5.1 s.
        advanceTimeBy(4.9.seconds)
        runCurrent()
        assertEquals(1, screen.size)
        advanceTimeBy(0.2.seconds)
        runCurrent()
        assertEquals("hide", screen.last())

        // a second result 3.5 s after the first shows its own five seconds
        screen.clear()
        dice.handleIntent(intent("""{"results": [{"sides": 6, "result": 3}]}"""), NoIntentContext)
        advanceTimeBy(3.5.seconds)
        dice.handleIntent(intent("""{"results": [{"sides": 6, "result": 5}]}"""), NoIntentContext)
        // This is 3.5 + 4.9 = 8.4 s after the first result, past its five seconds, yet no hide has
        // come. Only the second result's hide comes, at 8.5 s.
        advanceTimeBy(4.9.seconds)
        runCurrent()
        assertEquals(listOf("show ${listOf(DiceResult(6, 3))}", "show ${listOf(DiceResult(6, 5))}"), screen)
        advanceTimeBy(0.2.seconds)
        runCurrent()
        assertEquals("hide", screen.last())
    }
}
