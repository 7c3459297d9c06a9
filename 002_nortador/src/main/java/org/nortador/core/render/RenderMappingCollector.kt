package org.nortador.core.render

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.model.Message

// Maps each message to its render and drops messages that have none.
internal class RenderMappingCollector(
    private val collector: FlowCollector<Render>,
    private val renderCallbackBuilder: RenderCallbackBuilder
) : FlowCollector<Message> {
    /**
     * Nothing is emitted when toRender returns null, so downstream sees fewer items than the
     * source sent.
     */
    override suspend fun emit(value: Message) {
        val render = value.toRender(renderCallbackBuilder)
        if (render != null) {
            collector.emit(render)
        }
    }
}
