/*
 * Each collect subscribes to the error-state upstream again and maps every value through
 * TrayIconMappingCollector, emitting one tray-icon state per upstream value.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.usecases.TrayIconState

internal class TrayIconStateFlow(
    private val upstream: Flow<ErrorViewState>,
) : Flow<TrayIconState> {
    override suspend fun collect(collector: FlowCollector<TrayIconState>) {
        upstream.collect(TrayIconMappingCollector(collector))
    }
}
