/*
 * Runs a fixed list of hooks in two passes, each in list order: initialize() calls initialize on
 * every hook, and run() calls run on every hook. An exception thrown by one hook ends the loop, so
 * the hooks after it are skipped.
 */
package org.nortador.desktopapp.startup

import mu.KotlinLogging

class HookComposite(private val hooks: List<Hook>) {
    private val logger = KotlinLogging.logger {}

    suspend fun initialize() {
        logger.debug { "Initializing hook process" }
        hooks.forEach {
            logger.debug { "Initializing hook: ${it.javaClass.name}..." }
            it.initialize()
            logger.debug { "Hook initialized" }
        }
    }

    suspend fun run() {
        logger.debug { "Starting hook process" }
        hooks.forEach {
            logger.debug { "Running hook: ${it.javaClass.name}..." }
            it.run()
            logger.debug { "Hook ran" }
        }
    }
}
