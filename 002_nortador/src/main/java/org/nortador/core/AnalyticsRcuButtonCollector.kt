/*
 * A terminal collector that passes every key event it receives to
 * core.analyticsRcuButtonActivityLogger.
 */
package org.nortador.core

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.KeyEvent

class AnalyticsRcuButtonCollector(private val core : BaseClientCore) : FlowCollector<KeyEvent> {
    override suspend fun emit(value: KeyEvent) {
        core.analyticsRcuButtonActivityLogger.log(value)
    }
}
