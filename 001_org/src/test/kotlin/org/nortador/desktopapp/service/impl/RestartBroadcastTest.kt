package org.nortador.desktopapp.service.impl

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.view.javafx.adapters.QuitOrRestartBroadcastUseCaseImpl
import org.nortador.sharedui.viewmodels.usecases.Operation

/** J3/J4 rules: a restart is broadcast (to the /ipc peers) before the program restarts. */
class RestartBroadcastTest {

    private class Restarted : RuntimeException()

    @Test
    fun `the restart is broadcast first, then the host's restart runs`() = runBlocking {
        val broadcast = QuitOrRestartBroadcastUseCaseImpl()
        val seen = CopyOnWriteArrayList<Operation>()
        /**
         * UNDISPATCHED runs the collector up to its first suspension inside collect before launch
         * returns. The Restart emitted by the decorator therefore cannot be missed by a subscriber
         * that starts late.
         */
        val collector = GlobalScope.launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
            broadcast.operationFlow.collect { seen.add(it) }
        }
        val host = object : RestartFunction {
            override fun execute(): Nothing {
                // the decorator waits after notifying, so the broadcast is out when the host restarts
                assertEquals(listOf(Operation.Restart), seen.toList())
                // This stands in for a host restart that never returns. assertFailsWith catches it
                // so the test can finish.
                throw Restarted()
            }
        }

        assertFailsWith<Restarted> { RestartFunctionNotificationDecorator(host, broadcast).execute() }
        /**
         * The collector lives in GlobalScope, not in runBlocking, so it keeps running unless it is
         * cancelled here.
         */
        collector.cancel()
    }
}
