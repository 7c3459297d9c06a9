/*
 * Calls one phase on every hook in list order, and asks getShouldRun again for each phase.
 */
package org.nortador.desktopapp.startup.early

class StartUpHookComposite(private val startUpHooks: List<StartUpHook>) {

    fun runT0() {
        startUpHooks.forEach { if (it.getShouldRun()) it.runStartupHookAtT0() }
    }

    fun runT1() {
        startUpHooks.forEach { if (it.getShouldRun()) it.runStartupHookAtT1() }
    }
}
