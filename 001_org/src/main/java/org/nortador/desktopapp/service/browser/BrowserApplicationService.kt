package org.nortador.desktopapp.service.browser

import org.nortador.desktopapp.storage.BrowserApplicationConfig

/**
 * The interfaces for running the browser applications within desktop applications.
 */
interface BrowserApplicationService {
    /**
     * The [BrowserApplicationConfig] used in the host.
     *
     * @return the browser application config.
     */
    fun getBrowserApplicationConfig(): BrowserApplicationConfig

    /**
     * Update the [BrowserApplicationConfig] with suitable browser type configured in the host PC.
     */
    suspend fun updateBrowserApplicationConfig()

    /**
     * Open the browser application by [BrowserApplicationConfig] with no URL.
     */
    suspend fun openBrowserApplication()

    /**
     * Open the URL link in the browser application.
     *
     * @param url the URL link.
     */
    suspend fun openBrowserApplication(url: String?)
}
