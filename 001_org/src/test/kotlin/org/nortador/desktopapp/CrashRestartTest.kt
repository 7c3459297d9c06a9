package org.nortador.desktopapp

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.crashreporter.mapToCrashReporterRegion
import org.nortador.desktopapp.os.CommandLineConstants
import org.nortador.desktopapp.startup.early.impl.CrashReporterStartupHook
import org.nortador.sharedui.regionselection.Region

/** J45 rules: --crashed marks the restart after a crash; crash reports go to the region's reporter. */
class CrashRestartTest {

    @Test
    fun `only a start with crashed is a restart after a crash`() {
        // The flag counts wherever it stands among the arguments.
        val crashed = arrayOf("--other", CommandLineConstants.CRASHED_FLAG)
        // Another flag alone does not mark a crash restart.
        val plain = arrayOf("--respawn")
        assertTrue(OriginApplication().restartingFromCrash(crashed))
        assertFalse(OriginApplication().restartingFromCrash(plain))
        assertTrue(CrashReporterStartupHook(crashed).getShouldRun())
        assertFalse(CrashReporterStartupHook(plain).getShouldRun())
    }

    @Test
    fun `crash reports go to the EU reporter for the UK, else to the US one`() {
        assertEquals(CrashReporter.Region.EU, Region.UK.mapToCrashReporterRegion())
        assertEquals(CrashReporter.Region.US, Region.USA.mapToCrashReporterRegion())
        // With no region at all, reports go to the US reporter.
        assertEquals(CrashReporter.Region.US, null.mapToCrashReporterRegion())
    }
}
