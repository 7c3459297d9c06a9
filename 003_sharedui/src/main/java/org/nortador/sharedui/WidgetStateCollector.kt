/*
 * Passes each emitted widget state unchanged to the solo container's changeWidgetState, one call
 * per emission.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.WidgetState

internal class WidgetStateCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<WidgetState> {
    override suspend fun emit(value: WidgetState) {
        app.soloContainer.changeWidgetState(value)
    }
}
