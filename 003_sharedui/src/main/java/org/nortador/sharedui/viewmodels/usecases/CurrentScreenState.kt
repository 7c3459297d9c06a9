/*
 * Publishes the JavaFX Screen the application is on as a StateFlow, seeded from
 * getApplicationScreen at construction. Once startListening hooks the global screen list, every
 * change to that list launches a coroutine in viewModelScope that re-queries the screen and emits
 * it. The bounds getters read the latest value.
 */
package org.nortador.sharedui.viewmodels.usecases

import javafx.collections.ListChangeListener
import javafx.geometry.Rectangle2D
import javafx.stage.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CurrentScreenState(
    private val viewModelScope: CoroutineScope,
    private val getApplicationScreen: GetApplicationScreen,
) {

    private val _currentScreenState: MutableStateFlow<Screen> =
        MutableStateFlow(getApplicationScreen())
    val currentScreenState: StateFlow<Screen> = _currentScreenState.asStateFlow()

    /**
     * Each call adds another listener, so repeated calls re-query once per registration; returns
     * this for chaining.
     */
    fun startListening() : CurrentScreenState {
        Screen.getScreens().addListener(ListChangeListener {
            viewModelScope.launch { checkForScreenChange() }
        })
        return this
    }

    val currentScreenBounds: Rectangle2D
        get() = _currentScreenState.value.bounds

    val currentScreenVisualBounds: Rectangle2D
        get() = _currentScreenState.value.visualBounds

    internal suspend fun checkForScreenChange() {
        // An equal screen is not re-emitted, since StateFlow skips values equal to the current
        // one.
        _currentScreenState.emit(getApplicationScreen())
    }

}
