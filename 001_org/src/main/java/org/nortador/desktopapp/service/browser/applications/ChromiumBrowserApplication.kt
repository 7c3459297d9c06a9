/*
 * A macOS-only variant of the Chrome launcher that targets the bundle identifier and data folder
 * named Chrome Canary; on Windows and other hosts it cannot open a browser and reports no profile
 * file.
 */
package org.nortador.desktopapp.service.browser.applications

import java.nio.file.Path
import java.nio.file.Paths
import net.harawata.appdirs.AppDirs
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.storage.BrowserType

internal class ChromiumBrowserApplication(
    appDirs: AppDirs,
    hostOs: OS
) : BaseBrowserApplication(appDirs, hostOs) {
    override val type: BrowserType = BrowserType.CHROMIUM
    /**
     * Holds a single entry, written as a full path rather than a bare program name.
     */
    override val applicationNames: List<String> = listOf("/Applications/Google Chrome Canary.app")
    override val specificUrlPrefix: String = "chrome://"

    override val execArguments: Iterable<String>
        get() =
            if (hostOs == OS.MacOS) {
                listOf("open -b com.google.Chrome.Canary")
            } else {
                // Thrown when open reads this property on any host other than macOS.
                throw UnsupportedOperationException("Only supported on Mac")
            }

    override val profileFileLocation: Path?
        get() =
            if (hostOs == OS.MacOS) {
                val userDataDir = appDirs.getUserDataDir("Google", "Chrome Canary", null)
                Paths.get(userDataDir, "Local State")
            } else {
                null
            }

    override val bookmarksUrl: String
        get() = "${specificUrlPrefix}bookmarks"
}
