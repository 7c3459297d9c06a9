package org.nortador.desktopapp.service.impl

import java.io.File
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.coresdk.rcu.RemoteJobs
import org.nortador.desktopapp.http.routes.AccountSteps
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

/**
 * J20: routines sent by the cloud to RoutineClientAgent (SET_RCU_ROUTINE, DELETE_RCU_ROUTINE) are
 * stored over the default shortcuts, and LAST_COMMAND_AS_SHORTCUT hands the previous transcript
 * to the cloud's RoutineCloudAgent.
 */
class ShortcutsJobTest {

    /**
     * A getter, so dataDir is read on every call, after the program has started.
     */
    private val preferences get() = File(RunningProgram.dataDir, PreferencesFileStorage.PREFERENCES_FILE_NAME)

    /** The stored shortcut actions by key, "action url-or-agent". */
    private fun stored(): Map<String, String> {
        // A missing shortcutData or actions object yields an empty map, and await keeps polling.
        val actions = (Json.parseToJsonElement(preferences.readText()).jsonObject["shortcutData"] as? JsonObject)
            ?.get("actions") as? JsonObject ?: return emptyMap()
        return actions.mapValues { (_, value) ->
            val action = value.jsonObject
            "${action["action"]!!.jsonPrimitive.content} " +
                ((action["params"] as? JsonObject)?.get("url")?.jsonPrimitive?.content ?: action["agent"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun `routines are set over the defaults and deleted, and the last command is sent to be saved as a shortcut`() {
        RemoteJobs.start()
        AccountSteps.ensureLoggedIn()
        RemoteJobs.action(
            "RoutineClientAgent", "SET_RCU_ROUTINE",
            """{"actions": {"SHORTCUT_1": {"agent": "UserGesturesAgent", "action": "TAKE_SCREENSHOT", "params": null},
                "SHORTCUT_3": {"agent": "BrowserAgent", "action": "OPEN_URL", "params": {"url": "https://example.org/routine"}}}}""",
        )
        // Waiting for SHORTCUT_3 waits for this routine to be stored. SHORTCUT_2 keeping its
        // default shows the routine is stored over the defaults rather than replacing them.
        val set = assertNotNull(RunningProgram.await { stored().takeIf { it["SHORTCUT_3"] == "OPEN_URL https://example.org/routine" } })
        assertEquals("TAKE_SCREENSHOT UserGesturesAgent", set["SHORTCUT_1"])
        assertEquals("OPEN_URL http://localhost:4702/shortcut2", set["SHORTCUT_2"])

        // A routine for a key the remote does not have is not stored; the next one still is.
        RemoteJobs.action("RoutineClientAgent", "SET_RCU_ROUTINE", """{"actions": {"SHORTCUT_9": {"action": "TAKE_SCREENSHOT", "params": null}}}""")
        RemoteJobs.action("RoutineClientAgent", "DELETE_RCU_ROUTINE", """{"keyCodes": ["SHORTCUT_1"]}""")
        val deleted = assertNotNull(RunningProgram.await { stored().takeIf { "SHORTCUT_1" !in it } })
        // These exact keys also prove that SHORTCUT_9 was never stored.
        assertEquals(setOf("SHORTCUT_2", "SHORTCUT_3", "SHORTCUT_4"), deleted.keys)

        // Two final transcripts, then the request to save the last command.
        val lastCommand = "open the class website ${UUID.randomUUID()}"
        listOf("roll a dice", lastCommand).forEach { text ->
            val (status, body) = RunningProgram.request(
                "POST", "${RunningProgram.CONTROL}/cloud/messages",
                """{"data": {"type": "POST_PROCESSED", "requestId": "${UUID.randomUUID()}", "text": "$text"}}""",
            )
            assertEquals(200, status, body)
        }
        // This gives the program time to record the final transcripts before the last command is
        // requested.
        Thread.sleep(1_000)
        RemoteJobs.intent("RoutineClientAgent", "LAST_COMMAND_AS_SHORTCUT")
        val sent = RunningProgram.await {
            RemoteJobs.received("cloud").firstOrNull { lastCommand in it.toString() && "LAST_COMMAND_AS_SHORTCUT" in it.toString() }
        }
        assertNotNull(sent, "nothing was sent to RoutineCloudAgent")
        // The command goes out through the cloud as a SEND_MESSAGE addressed to RoutineCloudAgent.
        assertEquals("SEND_MESSAGE", sent["action"]!!.jsonPrimitive.content)
        assert("RoutineCloudAgent" in sent.toString())
    }
}
