package org.nortador.desktopapp.storage

interface BrowserApplicationConfigDao {
    /**
     * profile may be null; returns the config after the update.
     */
    fun updateBrowserType(type: BrowserType, profile: String?): BrowserApplicationConfig
    fun get(): BrowserApplicationConfig
}
