/*
 * Checks whether a newer app version exists by downloading a metadata.properties file and
 * comparing its app.version with the configured app version. It also publishes two state flows for
 * the UI. The Boolean flow starts from the stored version metadata at construction and is
 * recomputed each time that metadata is saved or marked as notified. The Int flow is a counter
 * bumped on request. Updating goes through the companion service when it reports itself available,
 * and otherwise runs the restart function. latestVersion is only filled in as a side effect of
 * checkForUpdate.
 */
package org.nortador.desktopapp.service.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.io.StringReader
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import mu.KotlinLogging
import org.apache.maven.artifact.versioning.ComparableVersion
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.os.executeBasedOnTheOS
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.service.UpdateServiceCompanion
import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.ApplicationVersionMetaDataDao

class UpdateServiceImpl(
    private val config: StageConfig,
    private val httpClient: HttpClient,
    private val restartFunction: RestartFunction,
    private val applicationVersionMetaDataDao: ApplicationVersionMetaDataDao,
    private val updateServiceCompanion: UpdateServiceCompanion,
) : UpdateService {
    private val logger = KotlinLogging.logger {}

    /**
     * A counter rather than a Boolean: StateFlow drops values equal to the current one, so
     * incrementing makes every request emit again.
     */
    private val _notifyUserOfUpdateAvailable: MutableStateFlow<Int> = MutableStateFlow(0)
    override val notifyUserOfUpdateAvailable: Flow<Int>  = _notifyUserOfUpdateAvailable.asStateFlow()
    private val _notifyUserOfUpdate: MutableStateFlow<Boolean>
    override val notifyUserOfUpdate: Flow<Boolean>
    /**
     * Null until checkForUpdate runs, and reset to null whenever retrieving the latest version
     * fails.
     */
    override var latestVersion: String? = null
        private set

    /**
     * The mutable flow must be assigned before its read-only view, because the view is derived
     * from it.
     */
    init {
        val applicationUpdateData = applicationVersionMetaDataDao.get()
        _notifyUserOfUpdate =
            MutableStateFlow(calcNotifyUserOfUpdate(applicationUpdateData.currentVersion, applicationUpdateData.userNotified))
        notifyUserOfUpdate = _notifyUserOfUpdate.asStateFlow()
    }

    /**
     * True only when a current version is stored and the user has not been notified. ("1.2",
     * false) gives true, ("1.2", true) gives false and (null, false) gives false.
     */
    private fun calcNotifyUserOfUpdate(currentVersion: String?, userNotified: Boolean) =
        currentVersion?.let { !userNotified } ?: false

    private fun getMetadataUrl(): String {
        val appRepositoryUrl = config.applicationConfig.appRepositoryUrl
        val httpRepositoryUrl = if (appRepositoryUrl.startsWith("http")) appRepositoryUrl else "https://$appRepositoryUrl"
        return "$httpRepositoryUrl/metadata.properties"
    }

    override fun getApplicationVersionMetaData(): ApplicationVersionMetaData {
        return applicationVersionMetaDataDao.get()
    }

    /**
     * Requires the companion's update switch first. After that, Windows is always updatable, Linux
     * never, and macOS only when the app bundle is writable.
     */
    override fun isAppUpdatable() : Boolean =
        updateServiceCompanion.isAppUpdateEnabled() && executeBasedOnTheOS(
            windows = { true },
            macos = { MacOSAppBundlePermissionsChecker.isAppBundleWriteable() },
            linux = { false }
        )

    override fun isForcedUpdate(): Boolean = updateServiceCompanion.isForcedUpdate()

    override suspend fun checkForUpdate(): Boolean {
        logger.debug { "Checking for update" }

        val currentVersion = config.applicationConfig.appVersion
        logger.debug { "Current app version: $currentVersion"}
        // The companion's version is only logged and plays no part in the comparison.
        if (updateServiceCompanion.isServiceAvailable()) logger.debug { "Current app version reported by Conveyor: ${updateServiceCompanion.getCurrentVersion()}" }

        // A failed retrieval counts as "no update" rather than propagating an error.
        val latestVersionFound = retrieveLatestVersion() ?: return false
        // Maven version ordering compares numerically, so "1.10" is newer than "1.9". Equal or
        // older versions return false.
        return if (ComparableVersion(latestVersionFound) > ComparableVersion(currentVersion)) {
            logger.info { "New app version available: $latestVersionFound" }
            true
        } else {
            logger.debug { "App already on latest version: $currentVersion" }
            false
        }
    }

    private suspend fun retrieveLatestVersion() =
        runCatching {
            if (updateServiceCompanion.isServiceAvailable()) withContext(Dispatchers.IO) {
                // Again logged only; the version actually used comes from the HTTP metadata below.
                logger.debug { "Latest app version available reported by Conveyor: ${updateServiceCompanion.getLatestVersion()}" }
            }
            val metadataUrl = getMetadataUrl()

            logger.debug { "Checking repositoryUrl for version info $metadataUrl" }
            val response = httpClient.get(metadataUrl).body<String>()
            val metaDataProperties = Properties()
            withContext(Dispatchers.IO) {
                metaDataProperties.load(StringReader(response))
            }
            // A missing key throws, so it ends in the same failure path as network or parse
            // errors.
            if (!metaDataProperties.containsKey("app.version"))
                throw RuntimeException("Cannot find app.version key in download site metadata.properties")
            metaDataProperties.getProperty("app.version").also { latestVersion = it }
        }.onFailure {
            logger.error("Error checking latest app version available", it)
            latestVersion = null
        }.getOrNull()

    /**
     * Returns the companion's own result; the fallback reports success whenever the restart
     * function does not throw.
     */
    override suspend fun performUpdate(): Boolean =
        if (updateServiceCompanion.isServiceAvailable()) {
            logger.info { "Performing update (using Conveyor)" }
            updateServiceCompanion.performUpdate()
        } else {
            logger.info { "Performing update (using fallback method)" }
            runCatching {
                restartFunction.execute()
            }.onFailure {
                logger.error("Error performing app update", it)
            }.isSuccess
        }

    override fun saveApplicationUpdateData(applicationVersionMetaData: ApplicationVersionMetaData) {
        applicationVersionMetaDataDao.update(applicationVersionMetaData)
        // Persists first, then recomputes the flow so observers see the stored state.
        _notifyUserOfUpdate.value = calcNotifyUserOfUpdate(
            applicationVersionMetaData.currentVersion,
            applicationVersionMetaData.userNotified
        )
    }

    override fun userNotified() {
        // copy keeps the other stored fields. With userNotified forced to true, the recomputed
        // flow value is always false.
        applicationVersionMetaDataDao.update(getApplicationVersionMetaData().copy(userNotified = true))
        _notifyUserOfUpdate.value =
            calcNotifyUserOfUpdate(getApplicationVersionMetaData().currentVersion, userNotified = true)
    }

    override fun notifyUserOfUpdateAvailable() {
        // Atomic increment, so concurrent callers each add one.
        _notifyUserOfUpdateAvailable.update { it + 1 }
    }
}
