/*
 * Maps each emitted Boolean onto the app: true calls showFtue, false calls hideFtue.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

internal class FtueVisibilityCollector(private val app: SoloDesktopApplicationBase) :
    FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    if (value) app.showFtue() else app.hideFtue()
  }
}
