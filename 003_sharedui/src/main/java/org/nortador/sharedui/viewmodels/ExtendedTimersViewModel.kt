/*
 * Shows one floating timer widget per timer id, added and removed as the extended-timers UI
 * reports them. Each widget receives the use case's timers narrowed to its id and sends its button
 * actions back to the use case; the id-keyed widget map feeds the placer.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.nortador.sharedui.fxviews.widget.ExtendedTimerContainerPane
import org.nortador.sharedui.fxviews.widget.ExtendedTimerContainerPaneFactory
import org.nortador.sharedui.timers.ExtendedTimersUI
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimersUseCase
import org.nortador.sharedui.viewmodels.usecases.GetApplicationScreen

class ExtendedTimersViewModel(
    private val timersUseCase: ExtendedTimersUseCase,
    private val extendedTimerContainerPaneFactory: ExtendedTimerContainerPaneFactory,
    private val getApplicationScreen: GetApplicationScreen,
    private val timerPlacer: TimerPlacer = TimerPlacer(getApplicationScreen),
    private val extendedTimersUi: ExtendedTimersUI,
    viewModelScope: CoroutineScope
) : BaseViewModelImpl(
    viewModelScope
) {

    override val viewModelScope = viewModelScope

    internal val timersMap = HashMap<String, ExtendedTimerContainerPane>()

    init {
        // The UI starts once, in the view model's scope, with the add and remove handlers as its
        // callbacks.
        viewModelScope.launch {
            extendedTimersUi.start(::addTimerSafe, ::removeTimerSafe)
        }
    }

    private fun removeTimerSafe(id: String) {
        // Unknown ids are ignored, so a repeated removal does nothing.
        timersMap[id]?.apply {
            hide()
            timersMap.remove(id)
        }
    }

    private fun addTimerSafe(timerId: String) {
        // Emissions where the id is absent are dropped, so the widget keeps its last state.
        val newRef =
            extendedTimerContainerPaneFactory.create(
                timersUseCase.timers.map { timers ->
                    timers.find { it.id == timerId }
                }
                    .filterNotNull(),
                { timersUseCase.playOrPause(timerId) },
                { timersUseCase.compact(timerId) },
                { timersUseCase.expand(timerId) },
                { timersUseCase.cancel(timerId) },
                { timersUseCase.hide(timerId) },
            )

        // Computed before storing the new widget, so it is not placed against itself; a null
        // result leaves its default position.
        val newPosition = timerPlacer.findPositionForNewWidget(timersMap.values.toList())
        timersMap[timerId] = newRef
        newPosition?.apply {
            newRef.setPosition(newPosition.first, newPosition.second)
        }
        newRef.show()
    }
}
