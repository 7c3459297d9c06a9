/*
 * Adapts a tray-icon collector to accept error view states, converting each one with
 * toTrayIconState before forwarding it.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.usecases.TrayIconState

internal class TrayIconMappingCollector(
    private val downstream: FlowCollector<TrayIconState>,
) : FlowCollector<ErrorViewState> {
    override suspend fun emit(value: ErrorViewState) {
        downstream.emit(value.toTrayIconState())
    }
}
