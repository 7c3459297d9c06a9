/*
 * Sends every collected key event to the core's button activity logger and emits nothing further.
 */
package org.nortador.core

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.KeyEvent

internal class KeyEventActivityCollector(private val core: BaseClientCore) : FlowCollector<KeyEvent> {
    override suspend fun emit(value: KeyEvent) {
        core.analyticsRcuButtonActivityLogger.log(value)
    }
}
