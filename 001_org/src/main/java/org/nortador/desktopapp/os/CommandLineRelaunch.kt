package org.nortador.desktopapp.os

import java.io.File
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Starts this program again with the command line this process was started with, [delaySeconds]
 * after this process has ended: a [CommandLineConstants.CRASHED_FLAG] of this start is dropped and
 * [extraArgs] are added. The new process writes where this one writes; the caller ends this process.
 * Throws when the command line of this process is not known.
 */
fun relaunchWithSameCommandLine(delaySeconds: Long, vararg extraArgs: String) {
    val current = ProcessHandle.current()
    // ProcessHandle leaves out the arguments of a long command line (a class path); Linux has them
    // all in /proc.
    val started = File("/proc/self/cmdline").takeIf { it.exists() }?.readText()?.split('\u0000')?.dropLast(1)
        ?: current.info().let { info ->
            listOf(info.command().orElseThrow { IllegalStateException("Unknown command of this process") }) +
                info.arguments().orElseThrow { IllegalStateException("Unknown arguments of this process") }
        }
    val commandLine = started.filter { it != CommandLineConstants.CRASHED_FLAG } + extraArgs
    logger.debug { "Relaunching in $delaySeconds s after pid ${current.pid()} ends: $commandLine" }
    // The shell outlives this process, waits for its end (so the server port is free again), then
    // the delay, then becomes the new program.
    ProcessBuilder(
        listOf(
            "bash", "-c",
            "while kill -0 ${current.pid()} 2>/dev/null; do sleep 0.1; done; sleep $delaySeconds; exec \"\$@\"",
            "relaunch",
        ) + commandLine
    )
        .inheritIO()
        .start()
}
