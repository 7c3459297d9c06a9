package org.nortador.desktopapp.log

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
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

    private fun JsonObject.field(name: String) = this[name]!!.jsonPrimitive.content

    @Test
    fun `logs go to the data directory and, once logged in, to CloudWatch with the metrics`() {
        RunningProgram.start()
        val logFile = File(RunningProgram.dataDir, "logs/desktopapp.log")
        assertContains(logFile.readText(), "Running hook")
        AccountSteps.ensureLoggedIn()

        val messages = assertNotNull(
            RunningProgram.await(timeoutMs = 120_000) {
                logEvents().takeIf { events ->
                    events.any { it.field("logGroupName") == "desktop-app" && "INFO" in it.field("message") } &&
                        events.any { it.field("logGroupName") == "desktop-app" && "\"eventTypeId\"" in it.field("message") } &&
                        events.any { it.field("logGroupName") == "desktop-app-metrics" && "memory.jvm.usage.value" in it.field("message") }
                }
            },
            "the log, an analytics event and the resource usage metrics reached the AWS stand-in",
        )
        val metric = Json.parseToJsonElement(
            messages.first { it.field("logGroupName") == "desktop-app-metrics" && "\"platform\"" in it.field("message") }.field("message"),
        ).jsonObject
        assertContains(metric["_aws"].toString(), "\"Namespace\":\"desktop-app\"")
        assertTrue(messages.none { it.field("logGroupName") == "desktop-app-metrics" && !it.field("message").startsWith("{") })
    }
}
