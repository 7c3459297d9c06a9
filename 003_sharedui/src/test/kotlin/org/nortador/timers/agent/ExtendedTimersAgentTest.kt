package org.nortador.timers.agent

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.IntentContext
import org.nortador.agent.IntentImpl
import org.nortador.agent.KeyEventContext
import org.nortador.agent.KeyEventImpl
import org.nortador.agent.RecommendationsBuilder
import org.nortador.timers.AlertSystem
import org.nortador.timers.FakeRinger
import org.nortador.timers.TimerTexts
import org.nortador.timers.domain.ExtendedTimer.State.Finished
import org.nortador.timers.domain.ExtendedTimer.State.Paused
import org.nortador.timers.domain.ExtendedTimer.State.Running
import org.nortador.timers.domain.ExtendedTimer.Style
import org.nortador.timers.domain.ExtendedTimer.Visibility
import org.nortador.timers.domain.ExtendedTimersBL
import org.nortador.timers.domain.TickerFactory

/** J24: the timer intents on the business logic, what they refuse and why, and the keys that silence a ring. */
class ExtendedTimersAgentTest {

    /** Records what the agent renders: blocked messages and the choices of a "which timer?". */
    private class Rendered : IntentContext, AlertSystem {
        /**
         * Blocked messages, errors and intentBlocked messages all land in this one list, so a test
         * can check the last refusal whatever path the agent took.
         */
        val blocked = mutableListOf<String?>()
        val choices = mutableListOf<Triple<String, String, JsonObject?>>()
        override val requestId = "request"
        override suspend fun get(agentName: String): ActionDispatcher.Agent? = null
        override suspend fun renderBlocked(title: String?) { blocked += title }
        override suspend fun renderBlocked(title: String, recommendations: suspend RecommendationsBuilder.() -> Unit) {
            blocked += title
            // Only the plain addAction calls are collected; actions aimed at another agent are
            // dropped.
            object : RecommendationsBuilder {
                override fun addAction(target: ActionDispatcher.Agent, title: String, action: String, params: JsonObject?) = Unit
                override fun addAction(title: String, action: String, params: JsonObject?) {
                    choices += Triple(title, action, params)
                }
            }.recommendations()
        }
        override suspend fun renderError(title: String?) { blocked += title }
        override suspend fun intentBlocked(message: String, intentContext: IntentContext) { blocked += message }
    }

    private val ringer = FakeRinger()
    private val rendered = Rendered()

    private fun TestScope.timers(): Pair<ExtendedTimersBL, ExtendedTimersAgent> {
        // backgroundScope is cancelled when runTest ends, so tickers and collectors left running
        // do not keep the test waiting.
        val bl = ExtendedTimersBL(TickerFactory(backgroundScope), TimerTexts, ringer, backgroundScope)
        // ignoreUnknownKeys lets a start with an extra "unknown" parameter through. SELECT and MIC
        // are the keys that may silence a ring.
        val agent = ExtendedTimersAgent(
            bl, rendered, Json { ignoreUnknownKeys = true }, backgroundScope, TimerTexts,
            listOf("SELECT", "MIC"), "OriginTimer", "1.3.2",
        )
        return bl to agent
    }

    private suspend fun ExtendedTimersAgent.say(intent: String, params: String = "{}") =
        handleIntent(IntentImpl(intent, null, Json.parseToJsonElement(params).jsonObject), rendered)

    @Test
    fun `start takes a positive duration up to a day and at most three timers`() = runTest {
        val (bl, agent) = timers()
        // A duration of 0 and a missing duration both give "can't". 90000 s is past a day (86400
        // s) and gives "too long". None of these adds a timer.
        agent.say("START_TIMER", """{"duration": 0}""")
        agent.say("START_TIMER", """{"duration": 90000}""")
        agent.say("START_TIMER")
        assertEquals(listOf<String?>("can't", "too long", "can't"), rendered.blocked)
        assertTrue(bl.timers.value.isEmpty())

        // The fourth start is refused because three timers is the limit. An unknown style falls
        // back to Default. Without a tag, a snack timer is tagged "Snack" and a plain one "".
        agent.say("START_TIMER", """{"duration": 60, "style": "snack"}""")
        agent.say("START_TIMER", """{"duration": 120, "tag": "Reading"}""")
        agent.say("START_TIMER", """{"duration": 300, "style": "no such style", "unknown": 1}""")
        agent.say("START_TIMER", """{"duration": 30}""")
        assertEquals("too many", rendered.blocked.last())
        assertEquals(listOf(Style.Snack, Style.Default, Style.Default), bl.timers.value.map { it.style })
        assertEquals(listOf("Snack", "Reading", ""), bl.timers.value.map { it.tag })

        // the space sees the timers in the agent's context
        runCurrent()
        // No time has passed yet, so each remaining value, in seconds as a string, equals its
        // start duration.
        val context = agent.agentContext.value["timers"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf("60", "120", "300"), context.map { it["remaining"]!!.jsonPrimitive.content })
    }

    @Test
    fun `an intent without a timer named picks the only one it applies to, or asks which`() = runTest {
        val (bl, agent) = timers()
        agent.say("START_TIMER", """{"duration": 60, "tag": "Reading"}""")
        agent.say("START_TIMER", """{"duration": 60, "style": "focus"}""")

        // The tag matches regardless of case.
        agent.say("PAUSE_TIMER", """{"tag": "reading"}""")
        assertEquals(listOf(Paused, Running), bl.timers.value.map { it.state })
        agent.say("PAUSE_TIMER", """{"tag": "Reading"}""")
        assertEquals("already paused", rendered.blocked.last())

        // only the focus timer runs, so a bare pause is for it; then both are paused and resume asks
        agent.say("PAUSE_TIMER")
        assertEquals(listOf(Paused, Paused), bl.timers.value.map { it.state })
        agent.say("RESUME_TIMER")
        assertEquals("which one?", rendered.blocked.last())
        // Choices come in the order the timers were started, and each one carries RESUME_TIMER.
        assertEquals(listOf("Reading", "Focus"), rendered.choices.map { it.first })
        assertEquals(setOf("RESUME_TIMER"), rendered.choices.map { it.second }.toSet())

        // the choice comes back as an action naming the timer
        val (_, action, params) = rendered.choices.first()
        // The recorded action and params, sent back, resume only the first timer.
        agent.handleAction(org.nortador.agent.ActionImpl(action, params), object : org.nortador.agent.ActionContext, ActionDispatcher by rendered {
            override val requestId = "request"
        })
        assertEquals(listOf(Running, Paused), bl.timers.value.map { it.state })

        agent.say("HIDE_TIMER", """{"style": "focus"}""")
        // Hiding an already hidden timer is refused.
        agent.say("HIDE_TIMER", """{"style": "focus"}""")
        assertEquals("already hidden", rendered.blocked.last())
        // A bare show picks the one hidden timer.
        agent.say("SHOW_TIMER")
        assertEquals(listOf(Visibility.Visible, Visibility.Visible), bl.timers.value.map { it.visibility })

        // An unknown timer_id is refused with the same "can't" as a bad duration.
        agent.say("CANCEL_TIMER", """{"timer_id": "no such timer"}""")
        assertEquals("can't", rendered.blocked.last())
        agent.say("CANCEL_TIMER", """{"tag": "Reading"}""")
        assertEquals(listOf("Focus"), bl.timers.value.map { it.tag })
    }

    @Test
    fun `extend needs a duration and keeps the timer within a day`() = runTest {
        val (bl, agent) = timers()
        agent.say("START_TIMER", """{"duration": 60}""")
        agent.say("EXTEND_TIMER")
        assertEquals("how long?", rendered.blocked.last())
        // 60 s left plus 86400 s would pass a day and is refused; 60 s plus 30 s leaves 90 s.
        agent.say("EXTEND_TIMER", """{"duration": 86400}""")
        assertEquals("too long", rendered.blocked.last())
        agent.say("EXTEND_TIMER", """{"duration": 30}""")
        assertEquals(90.seconds, bl.timers.value.single().remainingDuration)
    }

    @Test
    fun `a ringing timer is silenced by STOP_TIMER or a handled key, otherwise STOP_TIMER cancels`() = runTest {
        val (bl, agent) = timers()
        agent.say("START_TIMER", """{"duration": 1}""")
        // advanceTimeBy does not run tasks due exactly at the new time, so runCurrent is what runs
        // the timer's finish.
        advanceTimeBy(1.seconds)
        runCurrent()
        assertEquals(Finished, bl.timers.value.single().state)
        assertTrue(ringer.playing)

        // Refusals during key handling are dropped here, not recorded.
        val keyContext = object : KeyEventContext, ActionDispatcher by rendered {
            override val requestId = "request"
            override suspend fun renderBlocked(title: String?) = Unit
            override suspend fun renderError(title: String?) = Unit
        }
        // BACK is not among the agent's silencing keys, so the ring goes on.
        agent.handleKeyEvent(KeyEventImpl("BACK", "RELEASED"), keyContext)
        assertTrue(ringer.playing)
        agent.handleKeyEvent(KeyEventImpl("SELECT", "RELEASED"), keyContext)
        assertFalse(ringer.playing)

        // The timer rings again, so the first STOP_TIMER only silences it and the timer stays.
        ringer.playing = true
        agent.say("STOP_TIMER")
        assertFalse(ringer.playing)
        assertEquals(1, bl.timers.value.size)
        // Nothing rings now, so this STOP_TIMER cancels the timer.
        agent.say("STOP_TIMER")
        assertTrue(bl.timers.value.isEmpty())
    }
}
