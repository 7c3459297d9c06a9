/*
 * Reads and updates the persistent config kept in preferences storage, and stores a default on the
 * first read. Updates apply a copy function to the current value and write the result back.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.PersistentConfig
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType

class PersistentConfigDaoModernImpl(
    private val preferencesFileStorage: PreferencesFileStorage
) : PersistentConfigDao {

    override fun updateProductType(type: ProductType) = update {
        it.copy(productType = type)
    }

    override fun get(): PersistentConfig {
        // The also is bound only to the default, so storage is written only when nothing is stored
        // yet.
        return preferencesFileStorage.persistentConfig ?: DefaultEntities.defaultPersistentConfig
            .also { preferencesFileStorage.persistentConfig = it }
    }

    private fun update(operation: (PersistentConfig) -> PersistentConfig): PersistentConfig {
        val persistentConfig = operation(get())
        preferencesFileStorage.persistentConfig = persistentConfig
        return persistentConfig
    }
}
