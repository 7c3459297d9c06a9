/*
 * Calling this collects source into downstream through DelayedEmitCollector, pausing 150 ms after
 * each event, and suspends until source completes.
 */
package org.nortador.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.KeyEvent

class KeyEventDelayTransform(private val source : Flow<KeyEvent>) {
    suspend operator fun invoke(downstream : FlowCollector<KeyEvent>) {
        source.collect(DelayedEmitCollector(downstream))
    }
}
