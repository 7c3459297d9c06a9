package org.nortador.desktopapp.service

import kotlinx.coroutines.flow.Flow
import org.nortador.desktopapp.storage.ApplicationVersionMetaData

/**
 * Update state plus suspending check and perform operations.
 */
interface UpdateService {

    val applicationVersionMetaData: ApplicationVersionMetaData

    /**
     * Boolean flow for whether the user should be told about an update.
     */
    fun getNotifyUserOfUpdate(): Flow<Boolean>

    /**
     * Availability notices are emitted as Int rather than Boolean.
     */
    fun getNotifyUserOfUpdateAvailable(): Flow<Int>

    val isAppUpdatable: Boolean
    val latestVersion: String?

    fun saveApplicationUpdateData(applicationVersionMetaData: ApplicationVersionMetaData)

    suspend fun checkForUpdate(): Boolean

    suspend fun performUpdate(): Boolean

    val isForcedUpdate: Boolean

    /**
     * Records that the user has been notified.
     */
    fun userNotified()

    fun notifyUserOfUpdateAvailable()
}
