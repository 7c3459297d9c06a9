package org.nortador.desktopapp.startup.impl

import kotlin.time.Duration.Companion.minutes
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.InstallationType
import org.nortador.desktopapp.service.MsixInstallationInformation
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.startup.Hook
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 * Checks the download site for a newer app version every scheduleInMs.
 *
 * A newer version is announced to the user at most once per updatesNotificationPeriod minutes.
 * When the update is forced (by the update backend, or because an MSIX installation does not
 * update itself) it is applied, at most once per updatesForcedApplyRetryPeriod minutes for the
 * same version. The attempt is stored, and the next start tells from the running version whether
 * it succeeded.
 */
class CheckForUpdatesHook(
    private val config: StageConfig,
    private val updateService: UpdateService,
    private val requestAttentionNotificationUseCase: RequestAttentionNotificationUseCase,
    private val statusDiagnosticEvents: StatusDiagnosticEvents,
    private val msixInstallationInformation: MsixInstallationInformation,
    scheduleInMs: Long,
) : Hook(scheduleInMs) {

    /**
     * Time of the last notice, in ms since the epoch; null until one was shown in this run.
     */
    private var lastNotificationInstant: Long? = null

    override suspend fun internalInitialize() {
        val metaData = updateService.getApplicationVersionMetaData()
        val tryingVersion = metaData.tryingUpdateToVersion ?: return
        val runningVersion = config.applicationConfig.appVersion
        if (runningVersion == tryingVersion) {
            logger.info { "App updated to $runningVersion" }
            // A recorded version the user was not told about yet shows the update success notice.
            updateService.saveApplicationUpdateData(
                metaData.copy(
                    currentVersion = runningVersion,
                    userNotified = false,
                    tryingUpdateToVersion = null,
                    tryingUpdateInstant = null,
                    tryingUpdateAttempt = null,
                )
            )
        } else {
            logger.warn { "Update to $tryingVersion failed, still running $runningVersion" }
            // The attempt stays stored, so the retry period is counted from it.
            statusDiagnosticEvents.updateFailed(runningVersion, tryingVersion, metaData.tryingUpdateAttempt ?: 1)
        }
    }

    override suspend fun internalExecute() {
        val appConfig = config.applicationConfig
        if (!appConfig.enableUpdateChecks) {
            return
        }
        if (!updateService.checkForUpdate()) {
            return
        }
        val latestVersion = updateService.latestVersion ?: return
        val now = System.currentTimeMillis()

        if (appConfig.updatesNotificationEnabled && isDue(lastNotificationInstant, appConfig.updatesNotificationPeriod, now)) {
            lastNotificationInstant = now
            updateService.notifyUserOfUpdateAvailable()
            requestAttentionNotificationUseCase()
        }

        if (!updateService.isAppUpdatable()) {
            statusDiagnosticEvents.updateIgnored(appConfig.appVersion, latestVersion)
            return
        }
        val forced = updateService.isForcedUpdate() ||
            msixInstallationInformation.getInstallationType() == InstallationType.InstalledNotAutoUpdatable
        if (!forced || !appConfig.updatesForcedApplyEnabled) {
            return
        }

        val metaData = updateService.getApplicationVersionMetaData()
        val sameVersion = metaData.tryingUpdateToVersion == latestVersion
        val lastAttempt = metaData.tryingUpdateInstant.takeIf { sameVersion }
        if (!isDue(lastAttempt, appConfig.updatesForcedApplyRetryPeriod, now)) {
            return
        }
        val attempt = if (sameVersion) (metaData.tryingUpdateAttempt ?: 0) + 1 else 1
        logger.info { "Applying update to $latestVersion, attempt $attempt" }
        updateService.saveApplicationUpdateData(
            metaData.copy(
                tryingUpdateToVersion = latestVersion,
                tryingUpdateInstant = now,
                tryingUpdateAttempt = attempt,
            )
        )
        if (!updateService.performUpdate()) {
            statusDiagnosticEvents.updateFailed(appConfig.appVersion, latestVersion, attempt)
        }
    }

    private fun isDue(lastInstant: Long?, periodInMinutes: Long, now: Long): Boolean =
        lastInstant == null || now - lastInstant >= periodInMinutes.minutes.inWholeMilliseconds
}
