/*
 * Launches Chrome and locates its data on macOS and Windows: the inherited open joins
 * execArguments with the quoted URL and profile flags and hands the line to bash or cmd, while the
 * other properties give the stored type, the names of the installed program and the browser's own
 * URLs.
 */
package org.nortador.desktopapp.service.browser.applications

import java.nio.file.Path
import java.nio.file.Paths
import net.harawata.appdirs.AppDirs
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.storage.BrowserType

internal class ChromeBrowserApplication(
    appDirs: AppDirs,
    hostOs: OS
) : BaseBrowserApplication(appDirs, hostOs) {
    override val type: BrowserType = BrowserType.CHROME
    override val applicationNames: List<String> = listOf("Google Chrome.app", "chrome.exe")
    override val specificUrlPrefix: String = "chrome://"

    /**
     * On any host other than macOS or Windows the getter throws, so open fails before a shell is
     * run.
     */
    override val execArguments: Iterable<String>
        get() =
            when (hostOs) {
                OS.MacOS -> listOf("open -b com.google.Chrome")
                OS.Windows -> listOf("start chrome")
                else -> throw UnsupportedOperationException("Only supported Mac & Windows")
            }

    override val profileFileLocation: Path?
        get() =
            when (hostOs) {
                OS.MacOS -> {
                    val userDataDir = appDirs.getUserDataDir("Google", "Chrome", null)
                    Paths.get(userDataDir, "Local State")
                }

                OS.Windows -> {
                    val userDataDir = appDirs.getUserDataDir("Chrome", null, "Google")
                    Paths.get(userDataDir, "User Data", "Local State")
                }

                else -> null
            }

    override val bookmarksUrl: String
        get() = "${specificUrlPrefix}bookmarks"
}
