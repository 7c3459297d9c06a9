package org.nortador.desktopapp.startup.impl

import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.nortador.agent.KeyEventAction
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.usb.RemoteStatus
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.impl.WindowsRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRCUConnectionCheckUseCaseImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase

/**
 * J42's rules: a key held down with no further event for a minute is a frozen remote, reported and
 * followed by the restart, and by the exit when the restart cannot run; a key that
 * comes back up is not. The remote connection check asks the dongle on each connect, and once the
 * remote did not answer the driver notice stays required.
 */
class RemoteWatchdogsJobRulesTest {

    private class Watched {
        /**
         * replay = 1 keeps the last event, so the hook sees it even though it subscribes after the
         * emit.
         */
        val keys = MutableSharedFlow<KeyEvent>(replay = 1)
        val restarts = AtomicInteger()
        val exits = AtomicInteger()
        val hook = RCUFrozenCheckHook(
            keys,
            scheduleTimeInMs = 1_000,
            restartFunction = object : RestartFunction {
                override fun execute(): Nothing {
                    restarts.incrementAndGet()
                    // Throwing makes the restart fail, so the hook goes on to call exitFunction.
                    throw UnsupportedOperationException("no restart on this host")
                }
            },
            usbStaticRemoteInfoProvider = Proxy.newProxyInstance(
                javaClass.classLoader, arrayOf(USBStaticRemoteInfoProvider::class.java),
            ) { _, _, _ -> null } as USBStaticRemoteInfoProvider,
            crashReporter = CrashReporter.instance,
            threadDumpRecorder = ThreadDumpRecorder(),
            exitFunction = { exits.incrementAndGet() },
        )
    }

    @Test
    fun `a key held down for a minute restarts, or exits when the restart fails, a released key does not`() = runBlocking {
        val held = Watched()
        val released = Watched()
        held.keys.emit(KeyEvent(KeyEventAction.Down, KeyCode.SELECT))
        released.keys.emit(KeyEvent(KeyEventAction.Down, KeyCode.SELECT))
        // The last replayed event is Up, so this remote is never frozen.
        released.keys.emit(KeyEvent(KeyEventAction.Up, KeyCode.SELECT))
        held.hook.run()
        released.hook.run()

        // Fifty seconds is still under the minute, so no restart may have run yet.
        Thread.sleep(50_000)
        assertEquals(0, held.restarts.get(), "not frozen before a minute")
        val end = System.currentTimeMillis() + 30_000
        // Polls for up to 30 more seconds for the exit that follows the failed restart.
        while (held.exits.get() == 0 && System.currentTimeMillis() < end) Thread.sleep(500)
        assertEquals(1, held.restarts.get())
        assertEquals(1, held.exits.get())
        assertEquals(0, released.restarts.get())
        assertEquals(0, released.exits.get())
    }

    @Test
    fun `the connection check asks the remote on each dongle connect and the driver notice stays once it failed`() = runBlocking {
        // One answer per connect, in order: working, not working, working.
        val answers = ArrayDeque(listOf(RemoteStatus.Working, RemoteStatus.NotWorking, RemoteStatus.Working))
        val usbProvider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(USBProvider::class.java)) { _, method, _ ->
            if (method.name == "verifyRemote") answers.removeFirst() else null
        } as USBProvider
        val connected = MutableStateFlow(false)
        val dongle = object : ObserveDongleConnectionStateUseCase {
            override val isDongleConnected = connected
        }
        val service = WindowsRCUConnectionCheckServiceImpl(usbProvider, dongle, CoroutineScope(Dispatchers.Default))
        // Before any connect the status is NotFound.
        assertEquals(RemoteStatus.NotFound, service.findMyRemoteAvailableStatus.value)

        val driverRequired = ObserveRCUConnectionCheckUseCaseImpl(service)
        withTimeout(10_000) {
            connected.value = true
            service.findMyRemoteAvailableStatus.first { it == RemoteStatus.Working }
            assertEquals(false, driverRequired.findMyRemoteDriverRequiredStatus.first())
            connected.value = false
            // The pause lets the disconnect be seen. A StateFlow set to false and straight back to
            // true can conflate into no change, and no new check would run.
            delay(300)
            connected.value = true
            service.findMyRemoteAvailableStatus.first { it == RemoteStatus.NotWorking }
            assertEquals(true, driverRequired.findMyRemoteDriverRequiredStatus.first())
            connected.value = false
            delay(300)
            connected.value = true
            service.findMyRemoteAvailableStatus.first { it == RemoteStatus.Working }
            // After the failed check, a later working answer still leaves the driver notice
            // required.
            assertEquals(listOf(true), driverRequired.findMyRemoteDriverRequiredStatus.take(1).toList())
        }
    }
}
