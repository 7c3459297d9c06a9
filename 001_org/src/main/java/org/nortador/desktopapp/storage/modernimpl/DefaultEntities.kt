/*
 * Supplies the starting records that the storage DAOs write when preferences hold nothing yet.
 * Each property is a getter, so every access builds a new instance. This matters most for device
 * data, whose identifiers are generated anew on each access. The other defaults are made of null
 * timestamps and versions, false flags, an undefined browser type and the default product type.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.core.model.generateAlternateId
import org.nortador.core.model.generateDeviceId
import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.BrowserType
import org.nortador.desktopapp.storage.DEFAULT_PRODUCT_TYPE
import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.FirmwareVersionMetaData
import org.nortador.desktopapp.storage.FtueData
import org.nortador.desktopapp.storage.PersistentConfig
import org.nortador.desktopapp.storage.TokenCachedData

object DefaultEntities {
    /**
     * Name of the JVM system property that is read for the browser agent version.
     */
    const val DEFAULT_BROWSER_AGENT_VERSION = "browser.agent.version"

    /**
     * Leaves all version and update-attempt fields unset and marks the user as not notified.
     */
    val defaultApplicationVersionMetaData: ApplicationVersionMetaData
        get() = ApplicationVersionMetaData(
            currentVersion = null,
            userNotified = false,
            tryingUpdateToVersion = null,
            tryingUpdateInstant = null,
            tryingUpdateAttempt = null,
        )

    /**
     * Starts with no dongle or remote firmware details, and with the update and ignore flags
     * cleared.
     */
    val defaultFirmwareVersionMetaData: FirmwareVersionMetaData
        get() = FirmwareVersionMetaData(
            dongleHardwareVersion = null,
            dongleFirmwareVersion = null,
            dongleDownloadUrl = null,
            dongleFileName = null,
            remoteHardwareVersion = null,
            remoteFirmwareVersion = null,
            remoteDownloadUrl = null,
            remoteFileName = null,
            updateAvailable = false,
            ignorePreviousRemoteUpdate = false,
            ignorePreviousDongleUpdate = false,
        )

    val defaultBrowserApplicationConfig: BrowserApplicationConfig
        get() = BrowserApplicationConfig(
            browserType = BrowserType.UNDEFINED,
            browserProfile = null,
        )

    /**
     * Starts with no cached valid licence.
     */
    val defaultTokenCached: TokenCachedData
        get() = TokenCachedData(
            hasValidLicenseCached = false,
        )
    /**
     * Each access generates a new device identifier. The DAO saves the first one, so identifiers
     * stay stable only after that save.
     */
    val defaultDeviceData: DeviceData
        get() {
            val deviceId = generateDeviceId()
            return DeviceData(
                deviceId = deviceId,
                alternateId = generateAlternateId(deviceId),
                browserAgentVersion = System.getProperty(DEFAULT_BROWSER_AGENT_VERSION) ?: "1.0.0"
            )
        }

    /**
     * Neither timestamp is set, which the FTUE DAO reads as the Available state.
     */
    val defaultFtueData: FtueData
        get() = FtueData(
            completedOn = null,
            remindOn = null,
        )

    val defaultPersistentConfig: PersistentConfig
        get() = PersistentConfig(
            productType = DEFAULT_PRODUCT_TYPE
        )
}
