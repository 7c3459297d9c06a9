package org.nortador.desktopapp

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.CloudIntents.click
import org.nortador.desktopapp.CloudIntents.connected
import org.nortador.desktopapp.CloudIntents.press
import org.nortador.desktopapp.CloudIntents.screen
import org.nortador.desktopapp.CloudIntents.send
import org.nortador.desktopapp.CloudIntents.sentToCloud
import org.nortador.sharedui.res.Strings

/**
 * J24: timers by voice through the cloud stand-in (the "OriginTimer" agent), their windows' buttons,
 * and the ring at the end stopped by a remote button.
 */
class TimersJobTest {

    private val program by lazy { connected(RunningProgram.start()) }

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

    private fun selectPressesForAgents() = program.output.readLines().count { "Process codes for multiple agents: SELECT" in it }

    /** Where the second timer window goes: right of the first (514 x 224, 10 apart), or below it on a narrow screen. */
    private val second = if (screen.width - 514 > 524) 524 to 0 else 0 to 234

    @Test
    fun `timers run, pause, refuse a second pause, take window clicks and ring until a remote button`() {
        send(program, "OriginTimer", "START_TIMER", """{"duration": 600, "tag": "Reading"}""")
        awaitState("Reading", "running")
        send(program, "OriginTimer", "START_TIMER", """{"duration": 300, "style": "snack"}""")
        awaitState("Snack", "running")

        send(program, "OriginTimer", "PAUSE_TIMER", """{"tag": "reading"}""")
        awaitState("Reading", "paused")
        val sent = sentToCloud(program).size
        send(program, "OriginTimer", "PAUSE_TIMER", """{"tag": "Reading"}""")
        assertNotNull(program.await {
            sentToCloud(program).drop(sent).firstOrNull { it["message"]?.jsonObject?.get("title")?.jsonPrimitive?.content == Strings.EXTENDED_TIMER_ALREADY_PAUSED }
        }, "no \"already paused\" for the cloud")

        // the second window's Pause button, bottom left
        click(second.first + 40, second.second + 185)
        awaitState("Snack", "paused")

        send(program, "OriginTimer", "START_TIMER", """{"duration": 1, "tag": "Ring"}""")
        awaitState("Ring", "finished")
        // While it rings SELECT's press goes to the timer, which stops the ring, so only the release
        // reaches the other agents; afterwards both do
        val before = selectPressesForAgents()
        press(program, "SELECT")
        Thread.sleep(2_000)
        assertEquals(before + 1, selectPressesForAgents())
        press(program, "SELECT")
        Thread.sleep(2_000)
        assertEquals(before + 3, selectPressesForAgents())
        send(program, "OriginTimer", "CANCEL_TIMER", """{"tag": "Ring"}""")
        assertNotNull(program.await { timers().takeIf { "Ring" !in it } }, "Ring not cancelled: ${timers()}")

        // the first window's Cancel button, bottom right
        click(406, 185)
        assertNotNull(program.await { timers().takeIf { "Reading" !in it } }, "Reading not cancelled: ${timers()}")
        send(program, "OriginTimer", "CANCEL_TIMER", """{"tag": "Snack"}""")
        assertNotNull(program.await { timers().takeIf { it.isEmpty() } }, "timers left: ${timers()}")
    }
}
