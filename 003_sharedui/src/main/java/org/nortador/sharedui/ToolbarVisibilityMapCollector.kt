/*
 * Passes on only each WidgetState's isToolbarVisible to the downstream collector; equal
 * consecutive values are not filtered out.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.WidgetState

class ToolbarVisibilityMapCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<WidgetState> {
  override suspend fun emit(value: WidgetState) {
    downstream.emit(value.isToolbarVisible)
  }
}
