package org.nortador.desktopapp.service.impl

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.server.application.call
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.getAppConfigLoaderBuilder

/** J2 rules: the second-instance checks look at the configured server port and its /health. */
class SecondInstanceCheckTest {
    private val config: AppConfig = getAppConfigLoaderBuilder().loadConfigOrThrow<AppConfig>()

    /**
     * The socket is closed on return, so the port is free at that moment but not held for the
     * test.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun `the port counts as in use only while something listens on the configured port`() = runBlocking {
        val port = freePort()
        val service = OtherDARunningServiceImpl(config.copy(serverHost = "localhost", serverPort = port), HttpClient(CIO))
        assertFalse(service.isNortadorPortInUse())
        // Any listener on the port counts. Closing the socket makes the port count as free again.
        ServerSocket(port).use { assertTrue(service.isNortadorPortInUse()) }
        assertFalse(service.isNortadorPortInUse())
    }

    @Test
    fun `another instance is one that answers health, and it is brought to the front`() = runBlocking {
        val port = freePort()
        val service = OtherDARunningServiceImpl(config.copy(serverHost = "localhost", serverPort = port), HttpClient(CIO))
        // Nothing answers /health yet, so no other instance is seen.
        assertFalse(service.isAnotherOriginInstance())

        var broughtToFront = false
        // This server plays the other instance and answers only the two routes the check uses.
        val other = embeddedServer(Netty, port = port) {
            routing {
                get("/health") { call.respondText("{}") }
                get("/bringdatofront") { broughtToFront = true; call.respondText("") }
            }
        }.start()
        try {
            assertTrue(service.isAnotherOriginInstance())
            assertTrue(service.bringOtherOriginInstanceToFront())
            assertTrue(broughtToFront)
        } finally {
            // With zero grace and timeout the server stops at once and releases the port.
            other.stop(0, 0)
        }
    }
}
