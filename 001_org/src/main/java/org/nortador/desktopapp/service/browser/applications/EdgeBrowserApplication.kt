/*
 * Launches Microsoft Edge and locates its data on macOS and Windows, feeding the inherited open
 * with a shell command and exposing the stored type, the installed program names and Edge's own
 * URLs.
 */
package org.nortador.desktopapp.service.browser.applications

import java.nio.file.Path
import java.nio.file.Paths
import net.harawata.appdirs.AppDirs
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.storage.BrowserType

internal class EdgeBrowserApplication(appDirs: AppDirs, hostOs: OS) : BaseBrowserApplication(appDirs, hostOs) {
    override val type: BrowserType = BrowserType.EDGE
    override val applicationNames: List<String> = listOf("Microsoft Edge.app", "msedge.exe")
    override val specificUrlPrefix: String = "edge://"

    override val execArguments: Iterable<String>
        get() =
            when (hostOs) {
                OS.MacOS -> listOf("open -b com.microsoft.edgemac")
                OS.Windows -> listOf("start msedge")
                else -> throw UnsupportedOperationException("Only supported Mac & Windows")
            }

    /**
     * The folder arguments fill different slots on each host, and Paths.get adds a User Data level
     * only on Windows before the Local State file name.
     */
    override val profileFileLocation: Path?
        get() =
            when (hostOs) {
                OS.MacOS -> {
                    val userDataDir = appDirs.getUserDataDir("Microsoft Edge", null, null)
                    Paths.get(userDataDir, "Local State")
                }

                OS.Windows -> {
                    val userDataDir = appDirs.getUserDataDir("Edge", null, "Microsoft")
                    Paths.get(userDataDir, "User Data", "Local State")
                }

                else -> null
            }

    override val bookmarksUrl: String
        get() = "${specificUrlPrefix}favorites"
}
