/*
 * During T1, counts a crash-restart metric and logs a warning, but only when the process was
 * started with the --crashed argument.
 */
package org.nortador.desktopapp.startup.early.impl

import mu.KotlinLogging
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.startup.early.StartUpHook

class CrashReporterStartupHook(private val appArgs: Array<String>) : StartUpHook {
    private val logger = KotlinLogging.logger {}

    /**
     * Matches whole arguments exactly, so an argument such as --crashed=1 does not count.
     */
    override fun getShouldRun(): Boolean = "--crashed" in appArgs

    override fun runStartupHookAtT1() {
        Metric.instance().counterIncrement(MetricName.APP_CRASH_RESTART)
        logger.warn { "The app has been restarted, probably due to a crash. Metrics should be on it's way." }
    }
}
