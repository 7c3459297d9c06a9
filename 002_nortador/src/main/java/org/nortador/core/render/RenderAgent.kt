/*
 * Turns RENDER actions into Render objects and publishes them to listeners. handleAction decodes
 * the action's params as a Payload. It converts the alert, event, recommendations or confirmation
 * variant with its toRender, and only the last two receive renderCallbackBuilder. It then emits
 * the result on renderStream. Actions with any other name are ignored.
 */
package org.nortador.core.render

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Agent
import org.nortador.agent.model.Payload

/**
 * The Render Agent is able to handle the RENDER action.
 */
public class RenderAgent(
    private val format: Json,
    private val renderCallbackBuilder: RenderCallbackBuilder
) : Agent {

    /**
     * With replay 0, a collector only sees renders emitted after it subscribes. The single extra
     * buffer slot lets emit return without suspending when a collector lags by one item.
     */
    private val _renderStream = MutableSharedFlow<Render>(
        replay = 0,
        extraBufferCapacity = 1
    )
    public val renderStream: SharedFlow<Render> = _renderStream.asSharedFlow()

    override val agentName: String = "Render"
    override var agentVersion: String = "1.0.0"

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        if (action.action == ACTION_RENDER) {
            // Throws NullPointerException when a RENDER action arrives without params.
            val payload = action.params!!

            val renderModel = format.decodeFromJsonElement<Payload>(payload)
            // Any other Payload subtype throws UnsupportedOperationException, so nothing is
            // emitted for it.
            val render = when (renderModel) {
                is org.nortador.agent.model.RenderAlert -> renderModel.toRender()
                is org.nortador.agent.model.RenderEvent -> renderModel.toRender()
                is org.nortador.agent.model.RenderRecommendations -> renderModel.toRender(renderCallbackBuilder)
                is org.nortador.agent.model.RenderConfirmation -> renderModel.toRender(renderCallbackBuilder)
                else -> throw UnsupportedOperationException()
            }

            _renderStream.emit(render)
        }
    }

    public companion object {
        public const val AGENT_NAME: String = "Render"
        public const val AGENT_VERSION: String = "1.0.0"

        public const val ACTION_RENDER: String = "RENDER"
    }
}
