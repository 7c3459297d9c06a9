/*
 * Renders a blocked-intent message through the intent context it was given, with no other
 * handling.
 */
package org.nortador.desktopapp.extendedtimers

import org.nortador.agent.IntentContext
import org.nortador.timers.AlertSystem

class TimerAlertSystem: AlertSystem {
    override suspend fun intentBlocked(message: String, intentContext: IntentContext) {
        intentContext.renderBlocked(message)
    }
}
