/*
 * Wraps a key event flow so that collectors receive only key events whose key codes are not
 * throttled.
 */
package org.nortador.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.KeyEvent

class ThrottledKeyEventFlow (private val upstream: Flow<KeyEvent>) : Flow<KeyEvent> {
    override suspend fun collect(collector: FlowCollector<KeyEvent>) {
        // Each collect call builds a fresh filter around its own collector.
        upstream.collect(KeyEventThrottleFilter(collector))
    }
}
