package org.nortador.desktopapp

import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

/**
 * J14: the states the status indicators show, as GET /diagnostic reports them: the dongle stand-in
 * attached, the local server started, and the browser extension detected only while one is connected.
 */
class StatusIndicatorsJobTest {

    @Test
    fun `diagnostic reports the dongle, the local server and the browser extension as they are`() {
        val program = RunningProgram.start()
        RunningProgram.await { status(program).takeIf { it["isUsbDongleAttached"] == true } } ?: error("the dongle was not seen")
        assertEquals(true, status(program)["isWebServerStarted"])
        assertEquals(false, status(program)["isBrowserConnected"])

        // A plain WebSocket on the server root counts as the browser extension.
        val extension = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://localhost:3513/"), object : WebSocket.Listener {}).get(10, TimeUnit.SECONDS)
        RunningProgram.await { status(program).takeIf { it["isBrowserConnected"] == true } } ?: error("the extension was not seen")
        // abort drops the connection without a close handshake; the program must still notice it.
        extension.abort()
        RunningProgram.await { status(program).takeIf { it["isBrowserConnected"] == false } } ?: error("the extension stayed")
    }

    /**
     * Every value must be a JSON boolean; anything else throws.
     */
    private fun status(program: RunningProgram): Map<String, Boolean> =
        Json.parseToJsonElement(program.request("GET", "${RunningProgram.LOCAL_SERVER}/diagnostic").second).let {
            (it as JsonObject).mapValues { (_, value) -> value.jsonPrimitive.boolean }
        }
}
