/*
 * Holds the desktop app's settings as one read-only value: environment, naming and version
 * strings, server host and timing values, keyboard and shortcut options, update and firmware check
 * switches with their periods, and USB device identifiers. It has no logic of its own and only
 * carries the values passed to its constructor.
 */
package org.nortador.desktopapp.config

import org.nortador.desktopapp.storage.ProductType

/**
 * No parameter has a default, so every setting must be given when the object is built. Only
 * defaultProductType and defaultPeerId accept null. As a data class, its equality, hashCode and
 * copy cover every field, so copy can change one setting and keep the rest.
 */
data class AppConfig(
    val appEnv: AppEnvironment,

    val appName: String,
    val appNameForBackend: String,
    val appDisplayName: String,
    val appVersion: String,
    val appRepositoryUrl: String,
    val appVendor: String,

    val appFatBinary: Boolean,

    val allowSwitch: Boolean,
    val defaultProductType: ProductType?,
    val defaultPeerId: String?,

    val deviceName: String,

    val authScopes: String,
    val authWorkerSchedule: Int,
    val authRedirectUrl: String,
    val authLogoutRedirectUrl: String,

    val serverHost: String,
    val serverPort: Int,

    val serverPingPeriod: Long,
    val serverTimeout: Long,

    val clientTimeout: Long,

    val startWithoutKeyboardOrUsb: Boolean,

    val chromeExtensionDownloadPage: String,

    val keyboardRobotPressedTime: Long,
    val intervalBetweenConsecutiveKeyPresses: Long,

    val shortcut1Url: String,
    val shortcut2Url: String,
    val shortcut4Url: String,

    val userGestureDelayWhenRCU: Long,

    val chatDebugToolsEnabled: Boolean,
    val enableUpdateChecks: Boolean,
    val checkForUpdatesPeriod: Long,
    val updatesNotificationEnabled: Boolean,
    val updatesNotificationPeriod: Long,
    val updatesForcedApplyEnabled: Boolean,
    val updatesForcedApplyRetryPeriod: Long,
    val updateRestartDelay: Long,
    val enableFirmwareUpdateChecks: Boolean,
    val checkForFirmwareUpdatesHoursPeriod: Long,
    val shortcutsFromCloudEnabled: Boolean,
    val lowBatteryLevel: Int,
    val isRemoteConfigEnabled: Boolean,

    val soloOldUSbDeviceVendorId: String,
    val soloUsbDeviceVendorId: String,
    val soloVendorKeyCodeUsbDeviceVendorId: String,
    val soloOldUsbDeviceProductId: String,
    val soloUsbDeviceProductId: String,
    val soloVendorKeyCodeUsbDeviceProductId: String,
    val soloVendorKeyCodeUsbDeviceInterfaceNumber: Int
)
