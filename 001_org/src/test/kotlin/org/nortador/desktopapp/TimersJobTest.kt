package org.nortador.desktopapp

import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.CloudIntents.press
import org.nortador.desktopapp.CloudIntents.send
import org.nortador.desktopapp.CloudIntents.sentToCloud
import org.nortador.desktopapp.http.routes.AccountSteps
import org.nortador.sharedui.res.Strings

/**
 * J24: timers by voice through the cloud stand-in (the "OriginTimer" agent) and the ring at the end
 * stopped by a remote button.
 */
class TimersJobTest {

    private val program by lazy { RunningProgram.start().also { AccountSteps.ensureLoggedIn() } }

    /** The timers as the program last told the cloud, by tag. */
    private fun timers(): Map<String, JsonObject> =
        sentToCloud(program).lastOrNull { it["action"]?.jsonPrimitive?.content == "AGENT_CONTEXT_UPDATE" }
            ?.get("message")?.jsonObject?.get("contextData")?.jsonArray
            ?.map { it.jsonObject }?.firstOrNull { it["name"]?.jsonPrimitive?.content == "OriginTimer" }
            ?.get("context")?.jsonObject?.get("timers")?.jsonArray
            ?.associate { it.jsonObject["tag"]!!.jsonPrimitive.content to it.jsonObject }
            .orEmpty()

    private fun awaitState(tag: String, state: String) =
        assertNotNull(program.await { timers()[tag]?.takeIf { it["state"]?.jsonPrimitive?.content == state } }, "$tag not $state: ${timers()}")

    /**
     * Counts over the whole output, so only differences between two counts are used.
     */
    private fun selectPressesForAgents() = program.output.readLines().count { "Process codes for multiple agents: SELECT" in it }

    @Test
    fun `timers run, pause, refuse a second pause and ring until a remote button`() {
        send(program, "OriginTimer", "START_TIMER", """{"duration": 600, "tag": "Reading"}""")
        awaitState("Reading", "running")
        // No tag given: the program names it after its style, "Snack".
        send(program, "OriginTimer", "START_TIMER", """{"duration": 300, "style": "snack"}""")
        awaitState("Snack", "running")

        // A lower-case tag still pauses "Reading".
        send(program, "OriginTimer", "PAUSE_TIMER", """{"tag": "reading"}""")
        awaitState("Reading", "paused")
        // Messages already sent are counted so that only the reply to the second pause is
        // searched.
        val sent = sentToCloud(program).size
        send(program, "OriginTimer", "PAUSE_TIMER", """{"tag": "Reading"}""")
        assertNotNull(program.await {
            sentToCloud(program).drop(sent).firstOrNull { it["message"]?.jsonObject?.get("title")?.jsonPrimitive?.content == Strings.EXTENDED_TIMER_ALREADY_PAUSED }
        }, "no \"already paused\" for the cloud")

        // A 1 s timer, so it finishes and rings quickly.
        send(program, "OriginTimer", "START_TIMER", """{"duration": 1, "tag": "Ring"}""")
        awaitState("Ring", "finished")
        // While it rings SELECT's press goes to the timer, which stops the ring, so at most the
        // release reaches the other agents; afterwards both do
        val before = selectPressesForAgents()
        press(program, "SELECT")
        Thread.sleep(3_000)
        val duringRing = selectPressesForAgents() - before
        assertTrue(duringRing < 2, "SELECT's press reached the other agents while the timer rang")
        press(program, "SELECT")
        // With the ring stopped, both press and release of the second SELECT reach the agents: two
        // more lines.
        assertNotNull(program.await(10_000) { (selectPressesForAgents() - before - duringRing).takeIf { it == 2 } }, "the ring goes on")
        send(program, "OriginTimer", "CANCEL_TIMER", """{"tag": "Ring"}""")
        assertNotNull(program.await { timers().takeIf { "Ring" !in it } }, "Ring not cancelled: ${timers()}")

        send(program, "OriginTimer", "CANCEL_TIMER", """{"tag": "Snack"}""")
        // Only "Reading" is left.
        assertNotNull(program.await { timers().takeIf { it.size == 1 } }, "Snack not cancelled: ${timers()}")
        // Without a tag, the remaining timers are cancelled.
        send(program, "OriginTimer", "CANCEL_TIMER")
        assertNotNull(program.await { timers().takeIf { it.isEmpty() } }, "timers left: ${timers()}")
    }
}
