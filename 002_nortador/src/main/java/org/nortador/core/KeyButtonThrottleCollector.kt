/*
 * Passes a key event downstream only when its keyCode is in BaseClientCore.KEY_BUTTONS_THROTTLED.
 * All other events are silently dropped.
 */
package org.nortador.core

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.KeyEvent

class KeyButtonThrottleCollector(
    private val downstream : FlowCollector<KeyEvent>
) : FlowCollector<KeyEvent> {
    override suspend fun emit(value: KeyEvent) {
        if (value.keyCode in BaseClientCore.KEY_BUTTONS_THROTTLED) {
            downstream.emit(value)
        }
    }
}
