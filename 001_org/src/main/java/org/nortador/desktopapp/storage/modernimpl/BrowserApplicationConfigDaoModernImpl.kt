/*
 * Keeps the browser choice and its optional profile in preferences file storage. Every change
 * reads the stored record and applies a copy to it. When nothing is stored yet, a default record
 * with an undefined browser type is created and saved first.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao
import org.nortador.desktopapp.storage.BrowserType

class BrowserApplicationConfigDaoModernImpl(private val preferencesFileStorage: PreferencesFileStorage) : BrowserApplicationConfigDao {

    override fun updateBrowserType(type: BrowserType, profile: String?): BrowserApplicationConfig =
        update { copy(type, profile) }

    override fun get(): BrowserApplicationConfig =
        preferencesFileStorage.browserApplicationConfig ?: DefaultEntities.defaultBrowserApplicationConfig.also { preferencesFileStorage.browserApplicationConfig = it }

    /**
     * Runs the operation with the current record as receiver and saves what it returns.
     */
    private fun update(operation: BrowserApplicationConfig.() -> BrowserApplicationConfig): BrowserApplicationConfig =
        get().run(operation).also { preferencesFileStorage.browserApplicationConfig = it }
}
