/*
 * Restarts the app on macOS: a bash command waits restartDelay and then reopens the app bundle,
 * while this process exits right away.
 */
package org.nortador.desktopapp.service.impl

import java.nio.file.Path
import kotlin.system.exitProcess
import org.nortador.desktopapp.config.StageConfig

class MacRestartFunction(config: StageConfig) : BaseRestartFunction(config) {

    override fun execute(): Nothing {
        // Turns appDir into the bundle path for open and escapes spaces for bash, e.g. /Apps/My
        // App.app/Contents/Resources becomes /Apps/My\ App.app.
        val restartPath = Path.of(appDir.replace("/Contents/Resources", "").replace(" ", "\\ "))
        logger.debug { "restartPath: $restartPath" }
        logger.debug { "restartDelay: $restartDelay" }


        ProcessBuilder(
            "bash", "-c", "sleep $restartDelay; open $restartPath"
        )
            .redirectOutput(ProcessBuilder.Redirect.PIPE)
            .redirectError(ProcessBuilder.Redirect.PIPE)
            .apply {
                start()
            }
        exitProcess(0)
    }
}
