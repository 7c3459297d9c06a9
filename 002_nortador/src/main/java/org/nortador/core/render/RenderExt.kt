/*
 * Turns agent messages into render objects for display. toRenderStream wraps a Message flow in a
 * cold Flow that, on each collect, collects upstream through RenderMappingCollector. That
 * collector calls Message.toRender on every message and forwards only non-null results. Alerts and
 * events are mapped by copying their fields. Recommendation and confirmation options instead get a
 * callback from RenderCallbackBuilder.build, which receives the payload's RequestContext and the
 * original option. Their requestId is taken from that context.
 */
package org.nortador.core.render

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.model.Message

fun Flow<Message>.toRenderStream(
    renderCallbackBuilder: RenderCallbackBuilder
): Flow<Render> = object : Flow<Render> {
    // Every collect starts a fresh collection of the upstream flow; nothing is shared or cached
    // between collectors.
    override suspend fun collect(collector: FlowCollector<Render>) {
        this@toRenderStream.collect(
            collector = RenderMappingCollector(
                collector = collector,
                renderCallbackBuilder = renderCallbackBuilder,
            )
        )
    }
}

fun Message.toRender(renderCallbackBuilder: RenderCallbackBuilder): Render? {
    // Any payload type other than the four render payloads yields null, and the stream then drops
    // that message.
    return when (val payload = data) {
        is org.nortador.agent.model.RenderAlert -> payload.toRender()
        is org.nortador.agent.model.RenderEvent -> payload.toRender()
        is org.nortador.agent.model.RenderRecommendations -> payload.toRender(renderCallbackBuilder)
        is org.nortador.agent.model.RenderConfirmation -> payload.toRender(renderCallbackBuilder)
        else -> null
    }
}

fun org.nortador.agent.model.RenderAlert.toRender(): RenderAlert {
    return RenderAlertImpl(
        title = title,
        requestId = requestId,
        kind = kind
    )
}
fun org.nortador.agent.model.RenderEvent.toRender(): RenderEvent {
    return RenderEventImpl(
        title = title,
        requestId = requestId,
        kind = kind
    )
}

fun org.nortador.agent.model.RenderConfirmation.toRender(
    callbackBuilder: RenderCallbackBuilder
): RenderConfirmation {
    val operation = confirmedOperation
    // No else branch is needed because Confirmation is sealed, so adding a subtype makes this when
    // fail to compile until it is handled.
    return when (operation) {
        is org.nortador.agent.model.IntentConfirmation -> RenderConfirmationImpl(
            title = title,
            requestId = requestContext.requestId,
            kind = kind,
            option = IntentConfirmationImpl(
                callback = callbackBuilder.build(requestContext, operation),
                confirmTitle = operation.confirmTitle,
                cancelTitle = operation.cancelTitle
            )
        )

        is org.nortador.agent.model.ActionConfirmation -> RenderConfirmationImpl(
            title = title,
            requestId = requestContext.requestId,
            kind = kind,
            option = ActionConfirmationImpl(
                callback = callbackBuilder.build(requestContext, operation),
                confirmTitle = operation.confirmTitle,
                cancelTitle = operation.cancelTitle
            )
        )
    }
}

fun org.nortador.agent.model.RenderRecommendations.toRender(
    renderCallbackBuilder: RenderCallbackBuilder
): RenderRecommendationsImpl {
    return RenderRecommendationsImpl(
        title = title,
        recommendations = recommendations.map { it.toRender(requestContext, renderCallbackBuilder) },
        requestId = requestContext.requestId,
        kind = kind
    )
}

fun org.nortador.agent.model.Recommendation.toRender(
    requestContext: org.nortador.agent.model.RequestContext,
    renderCallbackBuilder: RenderCallbackBuilder
): RenderRecommendations.Option {
    return when (this) {
        is org.nortador.agent.model.ActionRecommendation -> toRender(requestContext, renderCallbackBuilder)
        is org.nortador.agent.model.IntentRecommendation -> toRender(requestContext, renderCallbackBuilder)
    }
}

/**
 * Only the title is copied into the render. The intent, params and utterance reach the callback
 * only through the whole recommendation that is handed to the builder.
 */
internal fun org.nortador.agent.model.IntentRecommendation.toRender(
    requestContext: org.nortador.agent.model.RequestContext,
    renderCallbackBuilder: RenderCallbackBuilder
): IntentRecommendationImpl {
    return IntentRecommendationImpl(
        title = title,
        callback = renderCallbackBuilder.build(requestContext, this)
    )
}

internal fun org.nortador.agent.model.ActionRecommendation.toRender(
    requestContext: org.nortador.agent.model.RequestContext,
    renderCallbackBuilder: RenderCallbackBuilder
): ActionRecommendationImpl {
    return ActionRecommendationImpl(
        title = title,
        callback = renderCallbackBuilder.build(requestContext, this)
    )
}
