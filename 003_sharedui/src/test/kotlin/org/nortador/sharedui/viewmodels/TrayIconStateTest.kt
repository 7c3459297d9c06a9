package org.nortador.sharedui.viewmodels

import kotlin.test.Test
import kotlin.test.assertEquals
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.viewmodels.usecases.Normal
import org.nortador.sharedui.viewmodels.usecases.Outage
import org.nortador.sharedui.viewmodels.usecases.Warning

/** Status to tray icon state (J14). */
class TrayIconStateTest {
    /**
     * Every flag true and the server started. Each case changes one or two fields with copy.
     */
    private val healthy = ErrorViewState(
        isWifiConnected = true,
        isDongleConnected = true,
        isLoggedIn = true,
        hasValidSubscription = true,
        isBatteryLevelEnough = true,
        areAccessibilityPermissionsGranted = true,
        isUsbAccessAvailable = true,
        webServerStatus = WebServerStatus.Started,
        isBrowserExtensionConnected = true,
        hasRecordPermissions = true,
    )

    @Test
    fun `everything in order is normal, also before the web server starts`() {
        assertEquals(Normal, healthy.toTrayIconState())
        // A server that has not started yet does not count against the state.
        assertEquals(Normal, healthy.copy(webServerStatus = WebServerStatus.NotStarted).toTrayIconState())
    }

    @Test
    fun `a low battery or a missing browser extension is a warning`() {
        assertEquals(Warning, healthy.copy(isBatteryLevelEnough = false).toTrayIconState())
        assertEquals(Warning, healthy.copy(isBrowserExtensionConnected = false).toTrayIconState())
    }

    @Test
    fun `a failed hard requirement is an outage`() {
        assertEquals(Outage, healthy.copy(isDongleConnected = false).toTrayIconState())
        // Logged out outranks a low battery, so the result is outage, not warning.
        assertEquals(Outage, healthy.copy(isLoggedIn = false, isBatteryLevelEnough = false).toTrayIconState())
        assertEquals(Outage, healthy.copy(hasValidSubscription = false).toTrayIconState())
        // The web server failing this way counts as an outage.
        assertEquals(Outage, healthy.copy(webServerStatus = WebServerStatus.FailedOtherSCApp).toTrayIconState())
    }
}
