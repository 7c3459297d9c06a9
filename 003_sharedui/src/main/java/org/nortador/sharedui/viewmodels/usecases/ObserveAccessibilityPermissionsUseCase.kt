/*
 * Exposes a Boolean grant flag as a StateFlow, plus a call that reports permissions were
 * requested.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

interface ObserveAccessibilityPermissionsUseCase {
    val accessibilityPermissionsAreGranted: StateFlow<Boolean>

    fun onPermissionsRequested()
}
