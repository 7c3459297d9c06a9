package org.nortador.desktopapp

import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * J8: the toolbar shown and hidden from outside the program: GET /bringdatofront and /hideda, the
 * IPC commands show_da and hide_da, and the remote's OVERLAY button. Each hiding of a shown toolbar
 * is told to IPC clients ("hiding"); hiding a toolbar that is not shown tells nothing, so each
 * "hiding" here also proves that the show before it worked.
 */
class ToolbarShowHideJobTest {

    @Test
    fun `the local server, IPC and the remote show and hide the toolbar`() {
        val program = RunningProgram.start()
        // Connected before anything is hidden, so no "hiding" is missed.
        val ipc = IpcClient()
        try {
            assertEquals(200, program.request("GET", "${RunningProgram.LOCAL_SERVER}/bringdatofront").first)
            ipc.assertHidingAfter { program.request("GET", "${RunningProgram.LOCAL_SERVER}/hideda") }

            ipc.send("""{"command":"open_the_toolbar"}""") // unknown command: ignored, the session stays
            ipc.send("""{"command":"show_da"}""")
            ipc.assertHidingAfter { ipc.send("""{"command":"hide_da"}""") }

            RunningProgram.await(60_000) {
                program.request("POST", "${RunningProgram.DEVICES}/remote/click?button=OVERLAY").takeIf { it.first == 200 }
            } ?: error("the remote did not open")
            // A toggle within 500 ms of the last one is not taken.
            Thread.sleep(1_000) // the toolbar takes one toggle per 500 ms
            ipc.assertHidingAfter { program.request("POST", "${RunningProgram.DEVICES}/remote/click?button=OVERLAY") }
        } finally {
            ipc.close()
        }
    }

    private class IpcClient : WebSocket.Listener {
        private val received = LinkedBlockingQueue<String>()
        private val socket: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://localhost:3513/ipc"), this).get(10, TimeUnit.SECONDS)

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            received += data.toString()
            // The next message is requested here; returning null completes this one at once.
            webSocket.request(1)
            return null
        }

        fun send(text: String) {
            socket.sendText(text, true).get(10, TimeUnit.SECONDS)
        }

        fun assertHidingAfter(action: () -> Unit) {
            // Earlier notifications arrive and the toggle interval passes before the queue is
            // cleared.
            Thread.sleep(1_000)
            received.clear()
            action()
            // poll gives null after 10 s without a message, and that fails the comparison.
            assertEquals("""{"notification":"hiding"}""", received.poll(10, TimeUnit.SECONDS))
        }

        fun close() {
            socket.abort()
        }
    }
}
