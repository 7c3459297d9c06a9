/*
 * Narrows a WidgetState flow to a Boolean flow of toolbar visibility by wrapping the collector in
 * a ToolbarVisibilityMapCollector on every collect.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.WidgetState

class ToolbarVisibilityFlow(private val source: Flow<WidgetState>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    val mapCollector = ToolbarVisibilityMapCollector(collector)
    source.collect(mapCollector)
  }
}
