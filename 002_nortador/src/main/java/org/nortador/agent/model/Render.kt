/*
 * Defines the serializable payloads an agent sends to ask for something to be shown: an alert, an
 * event, a list of recommendations or a confirmation. Each payload class implements Payload, and
 * its SerialName is the discriminator value kotlinx.serialization writes and reads for polymorphic
 * encoding. Recommendations and confirmations each nest their own sealed ACTION or INTENT
 * hierarchy, so a single JSON object selects its concrete class. Alerts and events carry a bare
 * requestId, while the other two carry a RequestContext that the render mapping later passes to
 * the callback builder.
 */
package org.nortador.agent.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * RenderAlert and RenderEvent have identical fields, so only the discriminator tells them apart
 * when decoding.
 */
@Serializable
@SerialName("RENDER_ALERT")
data class RenderAlert(
    val title: String,
    val requestId: String,
    val kind: String? = null,
) : Payload

@Serializable
@SerialName("RENDER_EVENT")
data class RenderEvent(
    val title: String,
    val requestId: String,
    val kind: String? = null,
) : Payload

@Serializable
@SerialName("RENDER_RECOMMENDATIONS")
data class RenderRecommendations(
    val title: String,
    val recommendations: List<Recommendation>,
    val requestContext: RequestContext,
    val kind: String? = null,
) : Payload

@Serializable
@SerialName("RENDER_CONFIRMATION")
data class RenderConfirmation(
    val title: String,
    val requestContext: RequestContext,
    val kind: String? = null,
    val confirmedOperation: Confirmation,
) : Payload

/**
 * An option the user may pick; target is the address of the agent that runs it. The JSON "type"
 * field is ACTION or INTENT.
 */
@Serializable
sealed interface Recommendation {
    val title: String
    val target: String
}

@Serializable
@SerialName("ACTION")
data class ActionRecommendation(
    override val title: String,
    override val target: String,
    val action: String,
    val params: JsonObject? = null,
) : Recommendation

@Serializable
@SerialName("INTENT")
data class IntentRecommendation(
    override val title: String,
    override val target: String,
    val intent: String,
    val params: JsonObject? = null,
    val utterance: String? = null,
) : Recommendation

/**
 * The operation a confirmation runs when confirmed. The JSON "type" field is ACTION or INTENT.
 */
@Serializable
sealed interface Confirmation {
    val confirmTitle: String
    val cancelTitle: String
    val target: String
}

/**
 * ActionConfirmation reuses the serial name ACTION from ActionRecommendation. There is no clash
 * because each name is looked up only within its own sealed hierarchy.
 */
@Serializable
@SerialName("ACTION")
data class ActionConfirmation(
    override val confirmTitle: String,
    override val cancelTitle: String,
    override val target: String,
    val action: String,
    val params: JsonObject? = null,
) : Confirmation

@Serializable
@SerialName("INTENT")
data class IntentConfirmation(
    override val confirmTitle: String,
    override val cancelTitle: String,
    override val target: String,
    val intent: String,
    val params: JsonObject? = null,
    val utterance: String? = null,
) : Confirmation
