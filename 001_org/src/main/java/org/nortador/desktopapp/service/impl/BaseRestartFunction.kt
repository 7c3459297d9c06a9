package org.nortador.desktopapp.service.impl

import kotlin.system.exitProcess
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.os.relaunchWithSameCommandLine
import org.nortador.desktopapp.service.RestartFunction

open class BaseRestartFunction(
    config: StageConfig,
) : RestartFunction {
    protected val logger: KLogger = KotlinLogging.logger {}
    protected val restartDelay = config.applicationConfig.updateRestartDelay
    /**
     * Read once at construction; a missing or blank app.dir is only reported when appDir is first
     * read, not here.
     */
    private val configuredAppDir = System.getProperty("app.dir", null)

    /**
     * The host without a restart of its own (Linux): the same command line is started again after
     * the delay, once this process has ended.
     */
    override fun execute(): Nothing {
        logger.debug { "restartDelay: $restartDelay" }
        relaunchWithSameCommandLine(restartDelay)
        exitProcess(0)
    }

    /**
     * Throws RuntimeException on every read while app.dir is null or blank.
     */
    protected val appDir: String
        get() = configuredAppDir.let {
            if (it.isNullOrBlank()) {
                throw RuntimeException("No appDir set, unable to perform restart")
            }

            logger.debug { "appDir: $it" }

            it
        }
}
