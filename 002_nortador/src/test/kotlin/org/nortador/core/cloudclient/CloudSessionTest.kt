package org.nortador.core.cloudclient

import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The cloud connection's WebSocket session, opened as the program opens it. */
class CloudSessionTest {

    @Test
    fun `a burst of messages reaches a slow subscriber whole`() {
        // started outside runBlocking, so that its handlers are no children of the test's coroutine
        val server = embeddedServer(Netty, port = 0, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                webSocket("/") {
                    // the subscriber is ready
                    incoming.receive()
                    repeat(30) { send(Frame.Text("message $it")) }
                    for (frame in incoming) Unit
                }
            }
        }.start()
        try {
            val received = runBlocking {
                val port = server.resolvedConnectors().first().port
                val session = OkhttpWebSocketSessionFactory().webSocketSession { url("ws://127.0.0.1:$port/") }
                try {
                    withTimeout(20.seconds) {
                        session.incoming.onSubscription { session.send("ready") }.onEach { delay(20) }.take(30).toList()
                    }
                } finally {
                    session.close()
                }
            }
            assertEquals(List(30) { "message $it" }, received)
        } finally {
            server.stop(100, 1000)
        }
    }
}
