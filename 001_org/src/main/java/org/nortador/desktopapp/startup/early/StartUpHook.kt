/*
 * Startup hooks run by default, and their T0 and T1 steps do nothing unless overridden.
 */
package org.nortador.desktopapp.startup.early

interface StartUpHook {
    fun getShouldRun(): Boolean = true
    fun runStartupHookAtT0() {}
    fun runStartupHookAtT1() {}
}
