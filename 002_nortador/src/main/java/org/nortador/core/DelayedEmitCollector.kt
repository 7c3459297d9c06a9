/*
 * Forwards each key event downstream and then suspends for 150 ms, so successive events reach
 * downstream at least that far apart.
 */
package org.nortador.core

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.KeyEvent

class DelayedEmitCollector(
    private val downstream : FlowCollector<KeyEvent>
) : FlowCollector<KeyEvent> {
    override suspend fun emit(value: KeyEvent) {
        downstream.emit(value)
        delay(150)
    }
}
