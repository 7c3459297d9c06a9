package org.nortador.timers

import org.nortador.agent.IntentContext

/**
 * Tells the user why a timer intent could not be carried out.
 */
interface AlertSystem {
    /**
     * Called with the localized reason when a timer intent cannot be carried out.
     */
    suspend fun intentBlocked(message: String, intentContext: IntentContext)
}
