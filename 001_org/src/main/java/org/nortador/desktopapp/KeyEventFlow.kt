/*
 * Adapts a flow of remote-control KeyEvents into a cold flow of agent KeyEvents, converting each
 * element through the core model type.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.toKeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.toCoreModelKeyEvent

// Maps remote-control key events to agent key events.
internal class KeyEventFlow(
    private val source: Flow<KeyEvent>
) : Flow<org.nortador.agent.KeyEvent> {
    override suspend fun collect(collector: FlowCollector<org.nortador.agent.KeyEvent>) {
        source.collect {
            // Each collect starts a separate collection of source, and emit suspends until the
            // downstream collector has taken the event.
            collector.emit(it.toCoreModelKeyEvent().toKeyEvent())
        }
    }
}
