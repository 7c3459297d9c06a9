/*
 * Maps each boolean emission onto the app's system sound manager: true mutes the alert sound,
 * false resets it.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

internal class AlertSoundCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            app.systemSoundManager.muteAlertSound()
        } else {
            app.systemSoundManager.resetAlertSound()
        }
    }
}
