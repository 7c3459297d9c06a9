/*
 * Each collect subscribes anew to the source Screen flow through a ScreenResizeCollector, so every
 * screen value relays out the app and then yields Unit.
 */
package org.nortador.sharedui

import javafx.stage.Screen
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScreenResizeFlow(private val source: Flow<Screen>, private val app: SoloDesktopApplicationBase) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    val mapCollector = ScreenResizeCollector(collector, app)
    source.collect(mapCollector)
  }
}
