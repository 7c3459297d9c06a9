package org.nortador.diagnostics.checkers

import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.dashesIfNoValue
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages

/**
 * Lists the app and device details for support; it has nothing to fail on, so it always passes.
 */
class SystemDetailsChecker(
    private val systemProvider: SystemProvider
) : Checker {

    /**
     * The operating system and Java lines come from JVM system properties, not from the provider;
     * a missing property prints as "null".
     */
    override suspend fun check(): CheckResult {
        val system = systemProvider.provide()
        // This check always passes, so its index 0 and its failure message are never shown.
        return CheckResult(
            status = true,
            0,
            assertions = listOf(
                "App environment: ${system.appEnv.dashesIfNoValue()}",
                "App version: ${system.appVersion.dashesIfNoValue()}",
                "Device id: ${system.deviceId.dashesIfNoValue()}",
                "Region: ${system.region.dashesIfNoValue()}",
                "Locale: ${system.locale.dashesIfNoValue()}",
                "Operating system: ${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")})",
                "Java: ${System.getProperty("java.version")}",
            )
        )
    }

    override fun configuration(): CheckerConfig =
        CheckerConfig(
            messages = CheckerMessages(
                success = "System details collected",
                failure = listOf("System details could not be collected"),
                inProgress = "Collecting system details"
            )
        )
}
