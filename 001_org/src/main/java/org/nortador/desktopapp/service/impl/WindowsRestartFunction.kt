/*
 * Restarts the app on Windows. It starts a detached shell that waits and then runs an updater
 * executable located next to the application directory, and it exits this process once that shell
 * has been created.
 */
package org.nortador.desktopapp.service.impl

import java.nio.file.Path
import kotlin.system.exitProcess
import org.nortador.desktopapp.config.StageConfig
import org.nortador.sharedui.utils.cmdPath
import org.nortador.sharedui.utils.win32.Win32Process

class WindowsRestartFunction(config: StageConfig) : BaseRestartFunction(config) {

    override fun execute(): Nothing {
        val restartPath = Path.of(appDir).parent.resolve("updatecheck.exe")
        logger.debug { "restartPath: $restartPath" }
        logger.debug { "restartDelay: $restartDelay" }
        // Waits restartDelay seconds in a detached shell, then launches the updater
        val res = Win32Process.createDetachedProcess(
            cmdPath,
            "/c",
            "\"" +
                    "timeout /t $restartDelay /nobreak && " +
                    "\"\"" +
                    "\"$restartPath\"\"\"" +
                    " && timeout /t 1 /nobreak\"",
        )
        if (res) {
            // Short pause before exiting. exitProcess never returns, which satisfies the Nothing
            // return type.
            Thread.sleep(100)
            exitProcess(0)
        } else {
            throw UnsupportedOperationException("error executing updater")
        }
    }

}
