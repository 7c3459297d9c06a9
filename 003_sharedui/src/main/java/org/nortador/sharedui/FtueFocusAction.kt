/*
 * Wraps activateAndRequestFocus as a suspending callable that brings the given stage forward using
 * the app's uiHelper.
 */
package org.nortador.sharedui

import javafx.stage.Stage
import org.nortador.sharedui.fxviews.utils.activateAndRequestFocus

internal class FtueFocusAction(
    private val stage: Stage,
    private val app: SoloDesktopApplicationBase,
) {
  suspend operator fun invoke() {
    activateAndRequestFocus(stage, app.uiHelper)
  }
}
