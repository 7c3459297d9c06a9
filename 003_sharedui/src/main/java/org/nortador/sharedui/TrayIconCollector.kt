/*
 * Assigns each tray icon state to the app's tray icon; while there is no tray icon, emissions are
 * ignored.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.usecases.TrayIconState

internal class TrayIconCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<TrayIconState> {
    override suspend fun emit(value: TrayIconState) {
        app.trayIcon?.state = value
    }
}
