/*
 * Reacts to each Screen by resizing the container stage, fitting it to the screen's visual bounds,
 * repositioning any FTUE stage and reconfiguring views, then emits Unit downstream.
 */
package org.nortador.sharedui

import javafx.stage.Screen
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.utils.setCoordinates

class ScreenResizeCollector(
    private val downstream: FlowCollector<Unit>,
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<Screen> {
  override suspend fun emit(value: Screen) {
    app.resizeStage(app.containerStage, app.soloContainer.calculatedWidth, app.soloContainer.calculatedHeight)

    app.containerStage.setCoordinates(value.visualBounds)

    app.ftueStage?.let { app.setFtuePosition(it) }
    app.configureViewsForTheScreen()
    // Only a stage that is already showing is hidden and shown again; a hidden stage stays hidden.
    if (app.containerStage.isShowing) {
      app.containerStage.apply {
        hide()
        show()
      }
    }
    downstream.emit(Unit)
  }
}
