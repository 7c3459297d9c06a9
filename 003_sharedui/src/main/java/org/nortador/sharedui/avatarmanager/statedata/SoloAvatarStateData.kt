/*
 * Holds one BaseAvatarStateData plus a set of condition flags and a WebServerStatus, and
 * implements AvatarStateData. Every flag defaults to true and the status defaults to Started, so
 * an instance built from only the base state reports every condition as met.
 */
package org.nortador.sharedui.avatarmanager.statedata

data class SoloAvatarStateData (
    override val baseAvatarStateData: BaseAvatarStateData,
    val isToolbarVisible: Boolean = true,
    val isDongleConnected: Boolean = true,
    val isWifiConnected: Boolean = true,
    val isUserLoggedIn: Boolean = true,
    val isBrowserExtensionDetected: Boolean = true,
    val accessibilityPermissionsAreGranted: Boolean = true,
    val isUsbAccessAvailable: Boolean = true,
    val webServerStatus: WebServerStatus = WebServerStatus.Started,
    val microphonePermissionsAreGranted: Boolean = true,
    val microphoneIsConnected: Boolean = true,
    val isUserSubscriptionValid: Boolean = true,
    val isBatteryLevelEnough: Boolean = true
) : AvatarStateData {
    /**
     * Returns a new instance with only the base state replaced. Each other argument passes the
     * current value, as copy would by default, so an instance with isWifiConnected false still has
     * false afterwards.
     */
    override fun copyFor(baseAvatarStateData: BaseAvatarStateData): AvatarStateData {
        return copy(
            baseAvatarStateData = baseAvatarStateData,
            isToolbarVisible = isToolbarVisible,
            isDongleConnected = isDongleConnected,
            isWifiConnected = isWifiConnected,
            isUserLoggedIn = isUserLoggedIn,
            isBrowserExtensionDetected = isBrowserExtensionDetected,
            accessibilityPermissionsAreGranted = accessibilityPermissionsAreGranted,
            isUsbAccessAvailable = isUsbAccessAvailable,
            webServerStatus = webServerStatus,
            microphonePermissionsAreGranted = microphonePermissionsAreGranted,
            microphoneIsConnected = microphoneIsConnected,
            isUserSubscriptionValid = isUserSubscriptionValid,
            isBatteryLevelEnough = isBatteryLevelEnough
        )
    }

}
