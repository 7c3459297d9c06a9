/*
 * Forwards each emitted toolbar view state unchanged to the solo container through
 * setToolbarState, once per emission.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.ToolbarViewState

internal class ToolbarViewStateCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<ToolbarViewState> {
    override suspend fun emit(value: ToolbarViewState) {
        app.soloContainer.setToolbarState(value)
    }
}
