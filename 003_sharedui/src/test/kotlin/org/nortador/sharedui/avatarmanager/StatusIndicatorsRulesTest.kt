package org.nortador.sharedui.avatarmanager

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase

/** J14: the avatar's error notices for each status check, with their action buttons. */
@OptIn(ExperimentalCoroutinesApi::class)
class StatusIndicatorsRulesTest {

    @Test
    fun `showing the toolbar lists every failing check, with the action buttons that call their functions`() {
        val clicked = mutableListOf<String>()
        // Every check fails except USB access and the web server, which are fine.
        val state = SoloAvatarStateData(
            baseAvatarStateData = hidden(), isToolbarVisible = false, isWifiConnected = false, isDongleConnected = false,
            isUserLoggedIn = false, isBrowserExtensionDetected = false, accessibilityPermissionsAreGranted = false,
            isUsbAccessAvailable = true, webServerStatus = WebServerStatus.Started, isBatteryLevelEnough = false,
        )
        val shown = toolbarVisibility(true, clicked).nextStateSolo(state)

        assertEquals(BaseAvatarState.AvatarErrorNotification, shown.baseAvatarStateData.avatarState)
        val errors = shown.baseAvatarStateData.errorList
        // Notices follow the check order; the battery text is formatted with the use case level,
        // 7.
        assertEquals(
            listOf(
                Strings.WIFI_DISCONNECTION_ERROR, Strings.DONGLE_NOT_CONNECTED, Strings.USER_NOT_LOGGED_IN_ERROR_MESSAGE,
                Strings.BROWSER_EXTENSION_NOT_DETECTED_ERROR_MESSAGE, Strings.ACCESSIBILITY_PERMISSIONS_NOT_GRANTED_MESSAGE,
                Strings.BATTERY_LOW_LEVEL_MESSAGE.format(7),
            ),
            errors.map { it.errorMessage },
        )
        // Only the login, extension and accessibility notices carry buttons; microphone and help
        // are never called.
        errors.flatMap { it.errorNotificationOptions }.forEach { it.onClick() }
        assertEquals(listOf("login", "extension", "accessibility"), clicked)

        // Hiding the toolbar removes every notice.
        val hiddenAgain = toolbarVisibility(false, clicked).nextStateSolo(shown)
        assertEquals(BaseAvatarState.AvatarHidden, hiddenAgain.baseAvatarStateData.avatarState)
        assertTrue(hiddenAgain.baseAvatarStateData.errorList.isEmpty())

        // Only USB access and the web server fail; the USB notice comes first.
        val serverFailed = state.copy(isWifiConnected = true, isDongleConnected = true, isUserLoggedIn = true,
            isBrowserExtensionDetected = true, accessibilityPermissionsAreGranted = true, isBatteryLevelEnough = true,
            isUsbAccessAvailable = false, webServerStatus = WebServerStatus.FailedOtherSCApp)
        assertEquals(
            listOf(Strings.USB_ACCESS_NOT_AVAILABLE_MESSAGE, Strings.WEB_SERVER_START_SC_FAILED_MESSAGE),
            toolbarVisibility(true, clicked).nextStateSolo(serverFailed).baseAvatarStateData.errorList.map { it.errorMessage },
        )
    }

    @Test
    fun `status events raise and clear their own notice, the licence notice only for a logged-in user`() = runTest {
        val manager = SoloAvatarStateManager(backgroundScope)
        runCurrent() // events sent before the manager listens are dropped
        val loginClicks = mutableListOf<Unit>()
        manager.onEvent(SoloAvatarEvent.UserLoginStatusChanged("log in", false, WebServerStatus.Started) { loginClicks += Unit })
        manager.onEvent(SoloAvatarEvent.BrowserExtensionConnectionChanged("extension", false) {})
        runCurrent()
        // Newest first: the extension event, sent second, heads the list.
        assertEquals(listOf("extension", "log in"), messages(manager))
        // The last notice is the login one; its single button calls the event's function.
        manager.state().baseAvatarStateData.errorList.last().errorNotificationOptions.single().onClick()
        assertEquals(1, loginClicks.size)

        // Signing in: the licence event and the login event arrive together; both must land.
        manager.onEvent(SoloAvatarEvent.UserSubscriptionStatusChanged("no licence", false))
        // Sent after the licence event, so the licence event still saw a logged-out state.
        manager.onEvent(SoloAvatarEvent.UserLoginStatusChanged("log in", true, WebServerStatus.Started) {})
        runCurrent()
        assertTrue(manager.state().isUserLoggedIn)
        assertEquals(listOf("extension"), messages(manager), "the licence notice needs a logged-in state first")
        manager.onEvent(SoloAvatarEvent.UserSubscriptionStatusChanged("no licence", false))
        runCurrent()
        assertEquals(listOf("no licence", "extension"), messages(manager))

        // Reconnecting the extension clears its notice; the dongle loss puts its notice first.
        manager.onEvent(SoloAvatarEvent.BrowserExtensionConnectionChanged("extension", true) {})
        manager.onEvent(SoloAvatarEvent.DongleConnectionStatusChanged("dongle", false))
        runCurrent()
        assertEquals(listOf("dongle", "no licence"), messages(manager))
        assertFalse(manager.state().isDongleConnected)
    }

    private fun messages(manager: SoloAvatarStateManager) = manager.state().baseAvatarStateData.errorList.map { it.errorMessage }

    private fun SoloAvatarStateManager.state() = avatarStateData.value as SoloAvatarStateData

    /**
     * Fully qualified because BaseAvatarStateData is not imported here.
     */
    private fun hidden() = org.nortador.sharedui.avatarmanager.statedata.BaseAvatarStateData(
        BaseAvatarState.AvatarHidden, "", emptyList(), emptyList(), "", -1L, "",
    )

    private fun toolbarVisibility(visible: Boolean, clicked: MutableList<String>) = SoloAvatarEvent.ToolbarVisibilityChanged(
        isVisible = visible,
        loginFunction = { clicked += "login" },
        openGetBrowserExtensionFunction = { clicked += "extension" },
        openAccessibilitySettingsFunction = { clicked += "accessibility" },
        resetMicrophonePermissionsFunction = { clicked += "microphone" },
        openHelpFunction = { clicked += "help" },
        batteryLevelUseCase = object : ObserveRcuBatteryLevelUseCase {
            // The level the battery notice is formatted with.
            override val batteryLevel = 7
            override val isLowLevel = MutableStateFlow(true)
        },
    )
}
