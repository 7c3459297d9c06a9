/*
 * Shows the spotlight when an emitted spotlight state is visible and hides it otherwise; repeated
 * states repeat the call.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.SpotlightState

internal class SpotlightStateCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<SpotlightState> {
    override suspend fun emit(value: SpotlightState) {
        if (value.visible) {
            app.showSpotlight()
        } else {
            app.hideSpotlight()
        }
    }
}
