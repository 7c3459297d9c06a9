package org.nortador.desktopapp.service

/**
 * execute is declared to return java.lang.Void, which has no instances, so a normal return can
 * only yield null.
 */
interface RestartFunction {
    fun execute(): Void
}
