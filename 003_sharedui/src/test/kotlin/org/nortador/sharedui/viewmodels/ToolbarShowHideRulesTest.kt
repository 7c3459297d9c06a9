package org.nortador.sharedui.viewmodels

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.nortador.sharedui.fxviews.models.WidgetState
import org.nortador.sharedui.utils.Debouncer
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.RCUButton
import org.nortador.sharedui.viewmodels.usecases.RCUEvent
import org.nortador.sharedui.viewmodels.usecases.WidgetCommand

/** J8: the toolbar's visibility rules in WidgetViewModel (remote buttons, commands, debounce, auto-hide). */
@OptIn(ExperimentalCoroutinesApi::class)
class ToolbarShowHideRulesTest {

    private val rcuEvents = MutableSharedFlow<RCUEvent>()
    private val commands = MutableSharedFlow<WidgetCommand>()
    private var hideNotifications = 0

    /**
     * A period of 0 by default, so toggles are never dropped unless a test sets one.
     */
    private fun TestScope.widgetViewModel(debouncePeriodMs: Long = 0) = WidgetViewModel(
        observeRCUEventsUseCase = object : ObserveRCUEventsUseCase {
            override val rcuEvents = this@ToolbarShowHideRulesTest.rcuEvents
        },
        observeWidgetCommandsUseCase = object : ObserveWidgetCommandsUseCase {
            override val commandFlow: SharedFlow<WidgetCommand> = commands
            override suspend fun pushCommand(command: WidgetCommand) = commands.emit(command)
        },
        hideAppNotificationUseCase = object : HideAppNotificationUseCase {
            override val notifyHideApp = MutableSharedFlow<Unit>()
            override suspend fun invoke() { hideNotifications++ }
        },
        debouncer = Debouncer(debouncePeriodMs),
        soloUIHelper = object : UIHelper {
            override fun setWindowFlags() {}
            override fun activateWindow() {}
            override fun show() {}
            // Return values are fixed at 0; these tests only look at widgetState.
            override fun deactivateWindow() = 0
            override fun unHide() {}
            override fun minimize() = 0
            override fun restore() = 0
            override fun activateWindow(windowTitle: String) = 0
        },
        viewModelScope = backgroundScope,
    ).also { runCurrent() }

    @Test
    fun `remote buttons and commands show and hide the toolbar`() = runTest {
        val viewModel = widgetViewModel()
        assertEquals(WidgetState(false, false), viewModel.widgetState.value)
        // Creating the view model calls the hide use case once, since it starts hidden.
        assertEquals(1, hideNotifications, "the hidden start state tells other instances")

        rcuEvents.emit(RCUEvent.ButtonPressed(RCUButton.OVERLAY)); runCurrent()
        assertTrue(viewModel.widgetState.value.isToolbarVisible)
        rcuEvents.emit(RCUEvent.ButtonReleased(RCUButton.OVERLAY)); runCurrent()
        assertTrue(viewModel.widgetState.value.isToolbarVisible, "a release changes nothing")
        // Opens the menu so the MIC press can be seen to close both the toolbar and the menu.
        viewModel.toggleToolbarPopupVisibility()
        rcuEvents.emit(RCUEvent.ButtonPressed(RCUButton.MIC)); runCurrent()
        assertEquals(WidgetState(false, false), viewModel.widgetState.value, "MIC hides the toolbar and its menu")

        commands.emit(WidgetCommand.OPEN_NORTADOR); runCurrent()
        assertTrue(viewModel.widgetState.value.isToolbarVisible)
        commands.emit(WidgetCommand.OPEN_NORTADOR); runCurrent()
        assertTrue(viewModel.widgetState.value.isToolbarVisible, "showing twice keeps it shown")
        rcuEvents.emit(RCUEvent.ButtonPressed(RCUButton.BACK)); runCurrent()
        assertFalse(viewModel.widgetState.value.isToolbarVisible)
        // A button the view model ignores still shows the toolbar.
        rcuEvents.emit(RCUEvent.ButtonPressed(RCUButton.IGNORED)); runCurrent()
        assertTrue(viewModel.widgetState.value.isToolbarVisible, "an ignored button shows the toolbar")
        commands.emit(WidgetCommand.CLOSE_NORTADOR); runCurrent()
        assertFalse(viewModel.widgetState.value.isToolbarVisible)
    }

    @Test
    fun `a second toggle within the debounce period is dropped`() = runTest {
        // A 60 s period makes the second toggle fall inside it. It is dropped, so the first
        // toggle's show stands.
        val viewModel = widgetViewModel(debouncePeriodMs = 60_000)
        viewModel.toggleToolbarVisibility(); runCurrent()
        viewModel.toggleToolbarVisibility(); runCurrent()
        assertTrue(viewModel.widgetState.value.isToolbarVisible)
    }

    @Test
    fun `the toolbar hides itself 30 s after it was shown, a menu toggle starts the 30 s again`() = runTest {
        val viewModel = widgetViewModel()
        viewModel.toggleToolbarVisibility(); runCurrent()
        // Shown at 0 s; the menu toggle at 20 s restarts the 30 s.
        advanceTimeBy(20_000); runCurrent()
        viewModel.toggleToolbarPopupVisibility(); runCurrent()
        // At 40 s, 20 s after the restart, it is still visible.
        advanceTimeBy(20_000); runCurrent()
        assertTrue(viewModel.widgetState.value.isToolbarVisible)
        // 10_001 ms more is 30.001 s after the restart, so both toolbar and menu are hidden.
        advanceTimeBy(10_001); runCurrent()
        assertEquals(WidgetState(false, false), viewModel.widgetState.value)
    }
}
