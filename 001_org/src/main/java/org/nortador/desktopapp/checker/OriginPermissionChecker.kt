/*
 * Checks that both accessibility and microphone permissions are granted, and passes only when both
 * are. It also supplies the messages and a text help entry for the diagnostics run. check reports
 * each permission in its own assertion, so a failed result shows which permission is missing.
 */
package org.nortador.desktopapp.checker

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase

internal class OriginPermissionChecker(
    private val observeAccessibilityPermissionsUseCase: ObserveAccessibilityPermissionsUseCase,
    private val observeMicrophonePermissionsStateUseCase: ObserveMicrophonePermissionsStateUseCase
) : Checker {

    override suspend fun check(): CheckResult {
        val hasAccessibilityPermission =
            observeAccessibilityPermissionsUseCase.accessibilityPermissionsAreGranted
        val hasMicrophonePermission =
            observeMicrophonePermissionsStateUseCase.hasRecordPermissions
        // The status is the logical AND of the two grants. For example, accessibility granted with
        // microphone denied gives false, and the assertions below then read yes and no.
        val permissionState = hasAccessibilityPermission.value && hasMicrophonePermission.value

        return CheckResult(
            status = permissionState,
            0,
            assertions = listOf(
                "Accessibility permission granted: ${if (hasAccessibilityPermission.value) "yes" else "no"}",
                "Microphone permission granted: ${if (hasMicrophonePermission.value) "yes" else "no"}"
            )
        )
    }

    override fun configuration(): CheckerConfig =
        CheckerConfig(
            messages = CheckerMessages(
                success = "Permissions have been granted for Origin",
                failure = listOf(
                    "Some permissions have not been granted for Origin",
                ),
                inProgress = "Checking system permissions are granted for Origin"
            ),
            help = buildJsonObject {
                // Unlike the Chrome extension check, this help holds only a title, under a Help of
                // kind text, with no link.
                put(
                    "title",
                    "Provide the relevant permissions to the Desktop App"
                )
            }.let { listOf(Help("text", it)) }
        )
}
