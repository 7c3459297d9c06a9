/*
 * Update handling: checkForUpdate and performUpdate suspend and report a Boolean result, while
 * version metadata, updatability and forced-update checks are synchronous. Update notifications
 * come through two flows, one of Boolean and one of Int.
 */
package org.nortador.desktopapp.service

import kotlinx.coroutines.flow.Flow
import org.nortador.desktopapp.storage.ApplicationVersionMetaData

interface UpdateService {

    fun getApplicationVersionMetaData(): ApplicationVersionMetaData

    val notifyUserOfUpdate: Flow<Boolean>

    /**
     * Shares its name with the no-argument function below; Kotlin permits this because one is a
     * property and the other a function.
     */
    val notifyUserOfUpdateAvailable: Flow<Int>

    fun isAppUpdatable(): Boolean
    val latestVersion: String?

    fun saveApplicationUpdateData(applicationVersionMetaData: ApplicationVersionMetaData)

    suspend fun checkForUpdate(): Boolean

    suspend fun performUpdate(): Boolean

    fun isForcedUpdate(): Boolean

    fun userNotified()

    fun notifyUserOfUpdateAvailable()
}
