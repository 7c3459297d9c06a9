package org.nortador.desktopapp.service.browser

import org.nortador.desktopapp.storage.BrowserType

interface BrowserLookup {
    /**
     * Returns UNDEFINED when no browser type can be determined.
     */
    suspend fun lookupType(): BrowserType
    suspend fun lookupProfile(type: BrowserType): String?
}
