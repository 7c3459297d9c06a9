/*
 * On macOS, unless the process was started with --respawn, launches a helper app bundled inside
 * the .app during T1 and passes it this JVM's process id.
 */
package org.nortador.desktopapp.startup.early.impl

import java.lang.management.ManagementFactory
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.startup.early.StartUpHook

class MacOsDockIconStarter(private val appArgs: Array<String>) : StartUpHook {

    override fun getShouldRun(): Boolean = HostOS.hostOs.isMacOS() && "--respawn" !in appArgs

    override fun runStartupHookAtT1() {
        startMacOsDockIconHelper()
    }

    private fun startMacOsDockIconHelper() {
        val appDir = System.getProperty("app.dir") ?: return
        // Replaces /Contents/Resources in app.dir with the helper's bundle path and escapes each
        // space so bash reads the path as one word. For example, /A/X.app/Contents/Resources
        // becomes /A/X.app/Contents/MacOS/ followed by the helper's name.
        val dockIconHelperApp = appDir
            .replace("/Contents/Resources", DOCK_ICON_HELPER_APP)
            .replace(" ", "\\ ")
        val pid = ManagementFactory.getRuntimeMXBean().pid
        // Output and error are piped and the process is not awaited, so this call returns as soon
        // as the helper starts.
        ProcessBuilder("bash", "-c", "open $dockIconHelperApp --args $pid")
            .redirectOutput(ProcessBuilder.Redirect.PIPE)
            .redirectError(ProcessBuilder.Redirect.PIPE)
            .start()
    }

    companion object {
        private const val DOCK_ICON_HELPER_APP = "/Contents/MacOS/Nortador Origin.app"
    }
}
