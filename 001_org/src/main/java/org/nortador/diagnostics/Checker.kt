package org.nortador.diagnostics

import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig

/**
 * One diagnostic check: [configuration] describes it to the diagnostics page, [check] runs it.
 */
interface Checker {
    /**
     * DiagnosticsRunner turns an exception thrown here into a failed result.
     */
    suspend fun check(): CheckResult

    fun configuration(): CheckerConfig
}
