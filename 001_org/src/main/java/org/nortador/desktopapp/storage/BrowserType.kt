package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

/**
 * Stored in BrowserApplicationConfig by name; UNDEFINED until a browser has been detected.
 */
@Serializable
enum class BrowserType {
    /**
     * Serialized by name, so renaming a constant breaks configs already saved.
     */
    CHROME,
    CHROMIUM,
    EDGE,
    UNDEFINED,
}
