/*
 * Sets the solo container's class notes state from each boolean, always with an empty text
 * argument.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

internal class ClassNotesStateCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        app.soloContainer.setClassNotesState(value, "")
    }
}
