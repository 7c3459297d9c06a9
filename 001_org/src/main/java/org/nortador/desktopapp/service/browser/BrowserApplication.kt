package org.nortador.desktopapp.service.browser

import java.nio.file.Path
import org.nortador.desktopapp.storage.BrowserType

/**
 * The interfaces for running the browser applications within OSs.
 */
interface BrowserApplication {
    /**
     * The browser type.
     */
    val type: BrowserType

    /**
     * Returns the available browser application names used by windows terminal command.
     *
     * @return the list of the application names.
     */
    val applicationNames: List<String>

    /**
     * Open a browser process with a URL link.
     *
     * @param profile the profile to use, if there is no profile set, set profile to null.
     * @param url the URL link to utilize, if there is no URL link set, set URL link to null.
     */
    fun open(profile: String?, url: String?)

    /**
     * Look for the file location where the browser application stores its profile credential and settings.
     *
     * @return the file location when the profile is found; The null value when there is no profile file found.
     */
    val profileFileLocation: Path?

    /**
     * Get the URL endpoint for retrieving bookmarks
     */
    val bookmarksUrl: String
}
