/*
 * Collects screen state through ScreenResizeFlow, suspending until the source flow ends; the
 * emitted Units are discarded.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.collect

internal class ScreenStateObserver(private val app: SoloDesktopApplicationBase) {
  suspend operator fun invoke() {
    val flow = ScreenResizeFlow(app.currentScreenState.currentScreenState, app)
    flow.collect()
  }
}
