/*
 * Passes key events on to a downstream collector unless their key code is in the core's throttled
 * set.
 */
package org.nortador.core

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.KeyEvent

class KeyEventThrottleFilter(private val downstream: FlowCollector<KeyEvent>) : FlowCollector<KeyEvent> {
    override suspend fun emit(value: KeyEvent) {
        // Throttled key codes are dropped without any log or signal; all other events pass through
        // unchanged.
        if (!BaseClientCore.KEY_BUTTONS_THROTTLED.contains(value.keyCode)) {
            downstream.emit(value)
        }
    }
}
