/*
 * Holds the toolbar and popup visibility as a StateFlow and changes it from remote-control button
 * presses, widget commands and public UI calls. The four coroutines started in init run for the
 * life of the given scope: one maps button presses, one hides the toolbar after 30 seconds of
 * visibility, one maps commands, and one runs the hide side effects whenever the state shows the
 * toolbar hidden. Show and hide launch their updates, so they take effect asynchronously, while
 * the popup methods update at once.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.nortador.sharedui.fxviews.models.WidgetState
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.utils.Debouncer
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.RCUButton
import org.nortador.sharedui.viewmodels.usecases.RCUEvent
import org.nortador.sharedui.viewmodels.usecases.WidgetCommand

class WidgetViewModel(
    private val observeRCUEventsUseCase: ObserveRCUEventsUseCase,
    private val observeWidgetCommandsUseCase: ObserveWidgetCommandsUseCase,
    private val hideAppNotificationUseCase: HideAppNotificationUseCase,
    private val debouncer: Debouncer,
    private val soloUIHelper: UIHelper,
    viewModelScope: CoroutineScope,
) : BaseViewModelImpl(viewModelScope) {

    /**
     * Both flags start false, so the hidden-state collector below fires at once for this initial
     * value.
     */
    private val _widgetState = MutableStateFlow(WidgetState(false, false))
    val widgetState: StateFlow<WidgetState> = _widgetState

    init {
        viewModelScope.launch {
            // Consecutive events that compare equal are dropped, so an identical event repeated
            // back to back is handled only once.
            observeRCUEventsUseCase.rcuEvents
                .distinctUntilChanged()
                .collect { event ->
                    if (event is RCUEvent.ButtonPressed) {
                        when (event.button) {
                            RCUButton.OVERLAY -> toggleToolbarVisibility()
                            RCUButton.MIC -> hideToolbar()
                            RCUButton.BACK -> hideToolbar()
                            RCUButton.IGNORED -> showToolbar()
                        }
                    }
                }
        }

        // In 30 seconds, if the toolbar is still visible, hide it
        viewModelScope.launch {
            // The mapped flow re-emits true when only the popup flag changes, so collectLatest
            // cancels the pending delay and restarts the 30-second timer; any switch to hidden
            // also cancels it.
            widgetState.map { it.isToolbarVisible }.collectLatest { isVisible ->
                if (isVisible) {
                    delay(30000L)
                    hideToolbar()
                }
            }
        }

        viewModelScope.launch {
            observeWidgetCommandsUseCase.commandFlow.collect {
                when (it) {
                    WidgetCommand.OPEN_NORTADOR -> showToolbar()
                    WidgetCommand.CLOSE_NORTADOR -> hideToolbar()
                }
            }
        }

        viewModelScope.launch {
            // Runs on every emitted state with the toolbar hidden, including the initial state and
            // popup changes made while the toolbar is hidden.
            widgetState
                .filter { !it.isToolbarVisible }
                .onEach {
                    hideAppNotificationUseCase()
                    soloUIHelper.deactivateWindow()
                    soloUIHelper.unHide()
                }.collect()
        }
    }

    fun toggleToolbarVisibility() {
        // When the debouncer returns false, the toggle is dropped with no state change.
        if (!debouncer.debounce()) return
        viewModelScope.launch {
            // When hiding, the popup is closed too; when showing, its flag is kept. For example,
            // visible with popup open becomes hidden with popup closed.
            _widgetState.update {
                it.copy(
                    isToolbarVisible = !it.isToolbarVisible,
                    isToolbarPopupVisible = if (!it.isToolbarVisible) it.isToolbarPopupVisible else false
                )
            }
        }
    }


    private fun hideToolbar() {
        viewModelScope.launch {
            _widgetState.update {
                it.copy(
                    isToolbarVisible = false,
                    isToolbarPopupVisible = false
                )
            }
        }
    }

    private fun showToolbar() {
        viewModelScope.launch {
            _widgetState.update { it.copy(isToolbarVisible = true) }
        }
    }

    fun toggleToolbarPopupVisibility() {
       // Unlike show and hide, this updates synchronously and leaves toolbar visibility untouched.
       _widgetState.update { it.copy(isToolbarPopupVisible = !it.isToolbarPopupVisible) }
    }

    fun onToolbarEscapeClick() {
        hideToolbar()
    }

    fun onToolbarPopupMenuEscapeClick() {
        _widgetState.update { it.copy(isToolbarPopupVisible = false) }
    }
}
