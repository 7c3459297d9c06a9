package org.nortador.desktopapp.service

/**
 * execute never returns normally: it restarts the application or throws.
 */
interface RestartFunction {
    fun execute(): Nothing
}
