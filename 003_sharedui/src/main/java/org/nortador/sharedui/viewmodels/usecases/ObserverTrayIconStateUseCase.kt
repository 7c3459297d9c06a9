/*
 * Exposes TrayIconState as a StateFlow, so the current state can be read at any time.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

interface ObserverTrayIconStateUseCase {

    val state: StateFlow<TrayIconState>
}
