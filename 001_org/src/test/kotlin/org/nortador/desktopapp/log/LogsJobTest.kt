package org.nortador.desktopapp.log

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.http.routes.AccountSteps

/**
 * J44: the program logs to logs/desktopapp.log in its data directory; with the AWS credentials of a
 * logged-in user its CloudWatch appenders send to the AWS stand-in: the log and the analytics events
 * to the group desktop-app, the EMF metrics (resource usage among them) to desktop-app-metrics.
 */
class LogsJobTest {

    private fun logEvents(): List<JsonObject> =
        (Json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.CONTROL}/received/logEvents").second) as? JsonArray)
            .orEmpty().map { it.jsonObject }

    private fun List<JsonObject>.has(group: String, text: String) =
        any { it["logGroupName"]!!.jsonPrimitive.content == group && text in it["message"]!!.jsonPrimitive.content }

    @Test
    fun `logs go to the data directory and, once logged in, to CloudWatch with the metrics`() {
        RunningProgram.start()
        assertContains(File(RunningProgram.dataDir, "logs/desktopapp.log").readText(), "Running hook")
        AccountSteps.ensureLoggedIn()
        assertNotNull(
            RunningProgram.await(timeoutMs = 150_000) {
                logEvents().takeIf {
                    it.has("desktop-app", "User logged in") && it.has("desktop-app", "\"eventTypeId\"") &&
                        it.has("desktop-app-metrics", "memory.jvm.usage.value")
                }
            },
            "the log, an analytics event and the resource usage reached the AWS stand-in",
        )
        // the cloud connection and the REST requests log their headers, but not the access token
        assertFalse(Regex("(?i)authorization: Bearer").containsMatchIn(File(RunningProgram.dataDir, "logs/desktopapp.log").readText()), "the log holds the access token")
    }
}
