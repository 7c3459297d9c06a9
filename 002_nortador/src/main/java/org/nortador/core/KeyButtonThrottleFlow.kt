/*
 * On each collect, subscribes to upstream through KeyButtonThrottleCollector, so collectors
 * receive only the events whose key codes are in KEY_BUTTONS_THROTTLED.
 */
package org.nortador.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.KeyEvent

class KeyButtonThrottleFlow(
    private val upstream : Flow<KeyEvent>
    ) : Flow<KeyEvent> {
    override suspend fun collect(collector: FlowCollector<KeyEvent>) {
        upstream.collect(KeyButtonThrottleCollector(collector))
    }
}
