/*
 * Keeps application version metadata in preferences file storage, and creates and saves a default
 * record the first time it is read. A public update replaces the whole record through the private
 * update helper.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.ApplicationVersionMetaDataDao

class ApplicationVersionMetaDataDaoModernImpl(
    private val preferencesFileStorage: PreferencesFileStorage
) : ApplicationVersionMetaDataDao {
    override fun update(applicationVersionMetaData: ApplicationVersionMetaData): ApplicationVersionMetaData =
        update { applicationVersionMetaData }

    override fun get(): ApplicationVersionMetaData =
        preferencesFileStorage.applicationVersionMetaData ?: DefaultEntities.defaultApplicationVersionMetaData.also { preferencesFileStorage.applicationVersionMetaData = it }

    /**
     * Reads the current record first, so on empty storage the default is written just before the
     * caller's value overwrites it.
     */
    private fun update(operation: (ApplicationVersionMetaData) -> ApplicationVersionMetaData): ApplicationVersionMetaData =
        operation(get()).also { preferencesFileStorage.applicationVersionMetaData = it }
}
