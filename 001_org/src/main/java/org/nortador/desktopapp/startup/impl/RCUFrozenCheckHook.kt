/*
 * Periodically checks the remote's key events and restarts the application when a key has stayed
 * pressed for too long. A coroutine collects every incoming event into lastEvent and lastReceived,
 * and internalExecute reads those fields on each check. Each check first looks for a long gap
 * since the previous check; if it finds one, reset clears the state so sleep time is not counted
 * as a held key. Otherwise, a Down event older than one minute records a metric and a fatal report
 * with device tags, waits five seconds, then restarts, falling back to exitFunction if the restart
 * throws.
 */
package org.nortador.desktopapp.startup.impl

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.nortador.agent.KeyEventAction
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.startup.Hook
import org.nortador.sharedui.res.Strings

/**
 * Check whether the Remote Control Unit (RCU) is stuck in a pressed state for too long.
 *
 * A key stuck on [KeyEventAction.Down] state after [MAX_INTERVAL_BEFORE_RELEASE_KEY] is considered
 * a frozen RCU and is reported as a fatal error with [SENTRY_MESSAGE] as a description,
 * after which the application is restarted.
 *
 * @param scheduleTimeInMs is the delay in milliseconds between two checks.
 */
class RCUFrozenCheckHook(
    keyEventPropagator: Flow<KeyEvent>,
    scheduleTimeInMs: Long,
    private val restartFunction: RestartFunction,
    private val usbStaticRemoteInfoProvider: USBStaticRemoteInfoProvider,
    private val crashReporter: CrashReporter,
    private val threadDumpRecorder: ThreadDumpRecorder,
    val exitFunction: () -> Unit
) :
    Hook(scheduleTimeInMs) {

    /**
     * The collector runs on Dispatchers.Default, so it may write lastEvent and lastReceived on a
     * different thread from the checks that read them.
     */
    private val scope = CoroutineScope(Dispatchers.Default)


    /**
     * Although lateinit, it is assigned by reset in init before the collector starts, so
     * isRCUFrozen never reads it uninitialized.
     */
    private lateinit var lastEvent: KeyEvent

    private var lastReceived: Long = System.nanoTime()

    private var lastExecutionTime = System.nanoTime()
    /**
     * For example, scheduleTimeInMs = 1000 gives 8,000,000,000 ns, so a check arriving more than
     * eight intervals after the last one counts as hibernation.
     */
    private val executionDelayShowingHibernation = 8 * scheduleTimeInMs.milliseconds.inWholeNanoseconds

    private val keyEventRetrievalJob: Job

    init {
        reset()
        keyEventRetrievalJob = scope.launch {
            keyEventPropagator.collect {
                lastEvent = it
                lastReceived = System.nanoTime()
            }
        }
    }


    override suspend fun internalExecute() {

        // After a suspension, lastReceived is stale, so a Down held before sleeping would look
        // frozen; resetting avoids that false report.
        if (wasHibernating()) {
            reset()
            return
        }

        if (isRCUFrozen()) {
            logger.error {
                "FATAL: Detected RCU frozen. Last received event was: ${lastEvent.keyCode}"
            }
            Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_RCU_FROZEN)
            crashReporter.captureFatalWithThreadDump(
                SENTRY_MESSAGE,
                threadDumpRecorder.record(),
                getTags(),
            )

            delay(5000)
        } else {
            // Only healthy checks advance this timestamp; the frozen path leaves it unchanged.
            lastExecutionTime = System.nanoTime()
            return
        }

        try {
            restartFunction.execute()
        } catch (t: Throwable) {
            exitFunction()
        }
    }

    private fun getTags(): Map<String, String> {
        // Either spec may be null, and each missing version becomes Strings.SUPPORT_NOT_AVAILABLE,
        // so the map always holds four entries.
        val dongleSpecs = usbStaticRemoteInfoProvider.dongleSpecs()
        val remoteSpecs = usbStaticRemoteInfoProvider.remoteSpecs()
        return mapOf(
            TAG_DONGLE_HW_VERSION to
                    (dongleSpecs?.hardwareVersion?.version ?: Strings.SUPPORT_NOT_AVAILABLE),
            TAG_DONGLE_FW_VERSION to
                    (dongleSpecs?.firmwareVersion?.version ?: Strings.SUPPORT_NOT_AVAILABLE),
            TAG_REMOTE_HW_VERSION to
                    (remoteSpecs?.hardwareVersion?.version ?: Strings.SUPPORT_NOT_AVAILABLE),
            TAG_REMOTE_FW_VERSION to
                    (remoteSpecs?.firmwareVersion?.version ?: Strings.SUPPORT_NOT_AVAILABLE),
        )
    }

    /**
     * For example, a Down received at t and checked at t+61 s is frozen, while a last event of Up
     * is never frozen however old it is.
     */
    private fun isRCUFrozen(): Boolean =
        lastEvent.keyAction == KeyEventAction.Down && System.nanoTime() - lastReceived > MAX_INTERVAL_BEFORE_RELEASE_KEY

    // A gap far longer than the check interval means the machine was suspended in between.
    private fun wasHibernating(): Boolean {
        return System.nanoTime() - lastExecutionTime > executionDelayShowingHibernation
    }

    private fun reset() {
        // An Up placeholder keeps isRCUFrozen false until a real Down arrives.
        lastEvent = KeyEvent(KeyEventAction.Up, KeyCode.MIC)
        lastReceived = System.nanoTime()
        lastExecutionTime = System.nanoTime()
    }

    companion object {
        /**
         * One minute, or 60,000,000,000 ns, compared against System.nanoTime differences.
         */
        val MAX_INTERVAL_BEFORE_RELEASE_KEY = 1.minutes.inWholeNanoseconds
        const val SENTRY_MESSAGE = "FATAL: RCU Frozen"
        const val TAG_DONGLE_HW_VERSION = "Dongle HW version"
        const val TAG_DONGLE_FW_VERSION = "Dongle FW version"
        const val TAG_REMOTE_HW_VERSION = "RCU HW version"
        const val TAG_REMOTE_FW_VERSION = "RCU FW version"
    }
}
