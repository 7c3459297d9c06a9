package org.nortador.desktopapp.startup.impl

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.nortador.desktopapp.OwnProgram
import org.nortador.desktopapp.RunningProgram

/**
 * J42: a remote button held down with no further event for more than a minute is a frozen remote;
 * the check reports it, tells IPC clients the program restarts, and starts the program again. In a
 * program of its own, whose remote stand-in is worked on its own devices port (47200).
 */
class RemoteWatchdogsJobTest {
    /**
     * Each test gets a fresh program of its own, stopped after the test whether it passed or
     * failed.
     */
    private val own = OwnProgram()

    @AfterTest
    fun stop() = own.stop()

    @Test
    fun `a button held down for over a minute restarts the program`() {
        val process = own.start()
        assertTrue(own.awaitPing(), "no answer to GET /ping; output in ${own.output}")
        // The IPC listener adds messages from another thread while the test reads them, hence a
        // thread-safe list.
        val received = CopyOnWriteArrayList<String>()
        // Subscribed before the button goes down, so the restarting broadcast sent later is
        // caught.
        own.ipc(received)
        assertNotNull(RunningProgram.await(60_000) {
            // A press with no release holds MIC down. The call is retried for up to 60 s until the
            // devices port answers 200.
            RunningProgram.request("POST", "http://127.0.0.1:47200/remote/press?button=MIC").takeIf { it.first == 200 }
        }, "the remote did not open")

        // 150 s leaves room for the minute of holding before the check fires, plus start-up. Exit
        // code 0 shows the program ended on its own.
        assertTrue(process.waitFor(150, TimeUnit.SECONDS), "the program did not end; output in ${own.output}")
        assertEquals(0, process.exitValue())
        assertTrue("Detected RCU frozen" in own.output.readText())
        assertTrue(received.any { """"restarting"""" in it }, "no restarting broadcast on /ipc: $received")
        assertTrue(own.awaitPing(), "the program did not come back; output in ${own.output}")
        // A new process id proves the program was started again, not merely kept running.
        assertTrue(own.request("/getdapid").second.trim().toLong() != process.pid())
    }
}
