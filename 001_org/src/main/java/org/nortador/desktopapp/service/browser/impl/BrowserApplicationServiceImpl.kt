/*
 * Opens the user's chosen browser and keeps that choice stored. updateBrowserApplicationConfig
 * detects the browser type and profile and saves them through the DAO. Each open call reads that
 * saved config back and asks the matching application to launch the URL. Neither public action
 * lets an exception escape; failures are logged and counted in a metric instead.
 */
package org.nortador.desktopapp.service.browser.impl

import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.BrowserLookup
import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao
import org.nortador.desktopapp.storage.BrowserType

class BrowserApplicationServiceImpl(
    private val browserApplicationConfigDao: BrowserApplicationConfigDao,
    private val browserApplications: BrowserApplications,
    private val browserLookup: BrowserLookup
) : BrowserApplicationService {
    private val logger: KLogger = KotlinLogging.logger {}

    override suspend fun openBrowserApplication() {
        openBrowserApplication(null)
    }

    override suspend fun openBrowserApplication(url: String?) {
        try {
            val config = getBrowserApplicationConfig()
            // UNDEFINED means no browser has been recorded yet, so nothing is launched and only a
            // warning is logged.
            if (config.browserType != BrowserType.UNDEFINED) {
                logger.debug { "Starting browser ${config.browserType}" }
                browserApplications
                    .getBrowserFromType(config.browserType)
                    .open(profile = config.browserProfile, url = url)
            } else {
                logger.warn { "Received intent without installing Browser Extension" }
            }
        } catch (e: Throwable) {
            logger.error("Error opening browser application: ${e.message}", e)
            Metric.instance().counterIncrement(MetricName.BROWSER_ERROR_OPEN)
        }
    }

    override suspend fun updateBrowserApplicationConfig() {
        try {
            val browserType = browserLookup.lookupType()
            // Runs after lookupType because the profile search takes the detected type.
            val browserProfile = browserLookup.lookupProfile(browserType)
            logger.debug { "Browser being used: ${browserType.name}" }
            logger.debug { "Browser profile being used: $browserProfile" }
            // Saved last, so a failing lookup leaves the previous config untouched.
            browserApplicationConfigDao.updateBrowserType(browserType, browserProfile)
        } catch (e: Throwable) {
            logger.error("Error updating browser configuration: ${e.message}", e)
            Metric.instance().counterIncrement(MetricName.BROWSER_ERROR_UPDATE)
        }
    }

    /**
     * Reads from the DAO on every call; nothing is cached here.
     */
    override fun getBrowserApplicationConfig(): BrowserApplicationConfig = browserApplicationConfigDao.get()
}
