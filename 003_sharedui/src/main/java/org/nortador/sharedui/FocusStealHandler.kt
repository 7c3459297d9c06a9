/*
 * Brings the container stage forward for a given focus-steal reason, logging the reason first.
 */
package org.nortador.sharedui

import org.nortador.sharedui.fxviews.utils.StealFocusReason
import org.nortador.sharedui.fxviews.utils.activate
import org.nortador.sharedui.fxviews.utils.activateAndRequestFocus

internal class FocusStealHandler(
    private val app: SoloDesktopApplicationBase,
) {
    suspend operator fun invoke(reason: StealFocusReason) {
        logger.info { "Activating window and stealing focus because: $reason" }
        when (reason) {
            // A visible timer gets only activate; every other reason uses activateAndRequestFocus
            // and also raises the stage with toFront.
            StealFocusReason.TimerVisible -> activate(app.containerStage, app.uiHelper)
            else -> {
                activateAndRequestFocus(app.containerStage, app.uiHelper)
                app.containerStage.toFront()
            }
        }
    }
}
