package org.nortador.desktopapp.http.routes

import java.lang.management.ManagementFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram

/**
 * J35: POST /workflows is relayed to the workflows stand-in with the signed-in teacher's access
 * token and its answer comes back; GET /getdapid names the program's process; POST /bringtofront
 * is a Windows service and fails elsewhere.
 */
class WorkflowsJobTest {

    @Test
    fun `workflows come through with the token, the pid is the program's and bringtofront needs Windows`() {
        RunningProgram.start()
        AccountSteps.ensureLoggedIn()

        val (status, body) = RunningProgram.request("POST", "${RunningProgram.LOCAL_SERVER}/workflows")
        assertEquals(200, status)
        // The program passes the answer through as it came, order kept.
        assertEquals(listOf("wf-1", "wf-2"), Json.parseToJsonElement(body).jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content })
        val call = JobClients.received("workflows").last().jsonObject
        // The signed-in access token is forwarded as a Bearer header.
        assertTrue(call["authorization"]!!.jsonPrimitive.contentOrNull!!.startsWith("Bearer ey"))
        // The call is sent with en-US as its language.
        assertEquals("en-US", call["acceptLanguage"]!!.jsonPrimitive.content)

        val pid = RunningProgram.request("GET", "${RunningProgram.LOCAL_SERVER}/getdapid").second.toLong()
        // The pid names a process that is alive.
        assertTrue(ProcessHandle.of(pid).isPresent)
        // That process is not this test's JVM.
        assertTrue(pid != ManagementFactory.getRuntimeMXBean().pid)

        // Outside Windows the service answers 500.
        assertEquals(500, RunningProgram.request("POST", "${RunningProgram.LOCAL_SERVER}/bringtofront", """{"title":"Docs"}""").first)
    }
}
