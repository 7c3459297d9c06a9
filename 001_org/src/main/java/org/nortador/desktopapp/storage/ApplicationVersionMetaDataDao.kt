package org.nortador.desktopapp.storage

interface ApplicationVersionMetaDataDao {
    /**
     * Returns the metadata as it stands after the update.
     */
    fun update(applicationVersionMetaData: ApplicationVersionMetaData): ApplicationVersionMetaData
    fun get(): ApplicationVersionMetaData
}
