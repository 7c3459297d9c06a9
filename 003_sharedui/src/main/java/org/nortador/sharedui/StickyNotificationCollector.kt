/*
 * Hands each sticky notification view state, unchanged, to the solo container, one
 * setStickyNotificationState call per emission.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.StickyNotificationViewState

internal class StickyNotificationCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<StickyNotificationViewState> {
    override suspend fun emit(value: StickyNotificationViewState) {
        app.soloContainer.setStickyNotificationState(value)
    }
}
