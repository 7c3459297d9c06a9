/*
 * Turns a snapshot of connection, account, permission and server flags into a tray icon severity,
 * with any hard-requirement failure taking precedence over the soft ones.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.viewmodels.usecases.Normal
import org.nortador.sharedui.viewmodels.usecases.Outage
import org.nortador.sharedui.viewmodels.usecases.TrayIconState
import org.nortador.sharedui.viewmodels.usecases.Warning

data class ErrorViewState(
    val isWifiConnected: Boolean,
    val isDongleConnected: Boolean,
    val isLoggedIn: Boolean,
    val hasValidSubscription: Boolean,
    val isBatteryLevelEnough: Boolean,
    val areAccessibilityPermissionsGranted: Boolean,
    val isUsbAccessAvailable: Boolean,
    val webServerStatus: WebServerStatus,
    val isBrowserExtensionConnected: Boolean,
    val hasRecordPermissions: Boolean,
)

/**
 * Outage when any hard requirement fails; Warning when only the battery level
 * or the browser extension is missing; Normal otherwise.
 */
fun ErrorViewState.toTrayIconState(): TrayIconState {
    /**
     * Web server statuses other than Started or NotStarted fail this check, so that status alone
     * yields Outage.
     */
    return if (isWifiConnected && isDongleConnected && isLoggedIn && hasValidSubscription
        && areAccessibilityPermissionsGranted && isUsbAccessAvailable
        && (webServerStatus == WebServerStatus.Started || webServerStatus == WebServerStatus.NotStarted)
        && hasRecordPermissions
    ) {
        // Reached only after all hard checks pass, so low battery alone gives Warning but low
        // battery without Wi-Fi gives Outage.
        if (isBatteryLevelEnough && isBrowserExtensionConnected) Normal else Warning
    } else {
        Outage
    }
}
