package org.nortador.diagnostics.checkers

import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.dashesIfNoValue
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages

/**
 * Passes when the remote answers through the dongle, i.e. when any of its versions can be read.
 */
class RCUChecker(
    private val rcuProvider: RCUProvider
) : Checker {

    /**
     * Either version alone is enough to pass; only both being null fails, which is the unreadable
     * case of RCUData.
     */
    override suspend fun check(): CheckResult {
        val rcu = rcuProvider.provide()
        // Index 0 is the only failure message.
        return CheckResult(
            status = rcu.firmwareVersion != null || rcu.hardwareVersion != null,
            0,
            assertions = listOf(
                "Remote firmware version: ${rcu.firmwareVersion.dashesIfNoValue()}",
                "Remote hardware version: ${rcu.hardwareVersion.dashesIfNoValue()}",
            )
        )
    }

    override fun configuration(): CheckerConfig =
        CheckerConfig(
            messages = CheckerMessages(
                success = "The remote is connected",
                failure = listOf(
                    "The remote cannot be reached; make sure it is switched on and near the dongle",
                ),
                inProgress = "Checking the remote"
            )
        )
}
