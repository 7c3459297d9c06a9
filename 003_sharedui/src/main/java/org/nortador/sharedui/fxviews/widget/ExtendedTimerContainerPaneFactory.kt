/*
 * Builds ExtendedTimerContainerPane instances that share the one coroutine scope and localization
 * state flow given at construction. Each create call supplies only the per-pane parts: a flow of
 * ExtendedTimer values and five suspend callbacks for play/pause, compact, expand, close and hide.
 * It passes these, together with the shared pair, to the pane's constructor by name.
 */
package org.nortador.sharedui.fxviews.widget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.timers.domain.ExtendedTimer

class ExtendedTimerContainerPaneFactory(
    private val viewModelScope: CoroutineScope,
    private val localizationContextFlow: StateFlow<LocalizationContext>
) {
    fun create(
        timer: Flow<ExtendedTimer>,
        onTimerPlayPauseClicked: suspend () -> Unit,
        onTimerCompactClick: suspend () -> Unit,
        onTimerExpandClick: suspend () -> Unit,
        onTimerCloseClicked: suspend () -> Unit,
        onTimerHideClicked: suspend () -> Unit
    ) = ExtendedTimerContainerPane(
        timer = timer,
        viewModelScope = viewModelScope,
        localizationContextFlow = localizationContextFlow,
        onTimerPlayPauseClicked = onTimerPlayPauseClicked,
        onTimerCompactClick = onTimerCompactClick,
        onTimerExpandClick = onTimerExpandClick,
        onTimerCloseClicked = onTimerCloseClicked,
        onTimerHideClicked = onTimerHideClicked
    )
}
