/*
 * Emits a signal on a shared flow whenever the JavaFX screen list changes, on Windows hosts only.
 * The listener is attached once at construction, and each change launches the emit in the supplied
 * scope, so signals arrive asynchronously.
 */
package org.nortador.desktopapp.display

import javafx.collections.ListChangeListener
import javafx.stage.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS

class ScreenResolutionWatcher(
    private val hostOs: HostOS,
    private val scope: CoroutineScope
) {
    /**
     * With no replay, signals emitted while nobody collects are dropped.
     */
    private val _criticalResolutionChanges = MutableSharedFlow<Unit>()
    val criticalResolutionChanges: SharedFlow<Unit> = _criticalResolutionChanges.asSharedFlow()

    init {
        Screen.getScreens().addListener(ListChangeListener {
            if (shouldCheckForResolutionChanges()) {
                scope.launch {
                    _criticalResolutionChanges.emit(Unit)
                }
            }
        })
    }

    private fun shouldCheckForResolutionChanges(): Boolean =
        hostOs.hostOs == OS.Windows
}
