/*
 * Carries out desktop tasks through java.awt.Desktop: setting the macOS quit strategy and opening
 * URIs in a browser. browse tries Desktop first. On Linux it then checks through bash that
 * xdg-open exists and runs it with shellRun. It throws DesktopWrapperException when neither route
 * applies.
 */
package org.nortador.desktopapp.view.wrapper.impl

import com.lordcodes.turtle.shellRun
import java.awt.Desktop
import java.awt.desktop.QuitStrategy
import java.net.URI
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

/**
 * `java.awt.Desktop` is a utility class that allows
 * performing common user-oriented desktop related tasks.
 * This class is a wrapper around the host OS capabilities.
 * When browsing is not supported by `java.awt.Desktop`,
 * it falls back to xdg-open on Linux.
 */
class DesktopWrapperImpl(
    private val hostOS: OS,
) : DesktopWrapper {

    private val logger: KLogger = KotlinLogging.logger {  }

    companion object {
        const val OPEN_BROWSER_COMMAND_LINUX = "xdg-open"
    }

    override fun setQuitStrategy() {
        // The OS check here reads HostOS.hostOs rather than the injected hostOS. On other systems,
        // or without desktop support, nothing happens.
        if (Desktop.isDesktopSupported() && HostOS.hostOs.isMacOS()) {
            Desktop.getDesktop()?.apply {
                setQuitStrategy(QuitStrategy.CLOSE_ALL_WINDOWS)
            }
        }
    }

    override fun browse(uri: URI) {
        when {
            Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) -> {
                // Failures here are only logged, not thrown, so the caller is not told that the
                // browser failed to open.
                runCatching { Desktop.getDesktop().browse(uri) }
                    .onFailure { t -> logger.error(t) { "Unable to open uri $uri" } }
            }
            hostOS.isLinux() && isCommandAvailable(OPEN_BROWSER_COMMAND_LINUX) -> {
                runCommand(OPEN_BROWSER_COMMAND_LINUX,
                    *arrayOf(uri.toString()))
            }
            else -> throw DesktopWrapperException("It is not possible to launch a browser on this machine")
        }
    }

    private fun isCommandAvailable(command: String): Boolean {
        // The command counts as available only when this call completes without throwing. Any
        // thrown error is logged and yields false.
        return runCatching { runCommand("bash", "-c", "command -v $command") }
            .onFailure { logger.error("Command $command is not available: ${it.message}", it) }
            .isSuccess
    }

    private fun runCommand(command: String, vararg args: String): String {
        return shellRun(
            command = command,
            arguments = args.toList()
        )
    }
}
