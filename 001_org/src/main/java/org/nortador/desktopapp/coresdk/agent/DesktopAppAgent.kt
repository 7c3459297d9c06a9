/*
 * Extends Agent with key handling: implementers declare which key codes they manage and receive
 * key events through suspend handlers.
 */
package org.nortador.desktopapp.coresdk.agent

import org.nortador.agent.Agent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent

interface DesktopAppAgent: Agent {
    val managedShortPressKeyCodes: Set<KeyCode>
    val managedLongPressKeyCodes: Set<KeyCode>
        get() = emptySet()
    override var agentVersion: String
    suspend fun handleKeyEvent(event: KeyEvent)
    /**
     * This default throws UnsupportedOperationException, so an implementation that handles long
     * presses must override it.
     */
    suspend fun handleLongPressEvent(event: KeyEvent){
        throw UnsupportedOperationException()
    }

}
