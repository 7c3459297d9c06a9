package org.nortador.core.render

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.nortador.agent.ActionContext
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.ActionImpl
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Intent
import org.nortador.agent.model.Message
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.analytics.AnalyticsRenderSelectionLogger
import org.nortador.core.router.Router
import org.nortador.dataplatform.EventBuilder
import org.nortador.desktopapp.VoiceJobs

/**
 * J16: what the cloud sends to the program's Render agent shows on the avatar with its chime: an
 * alert as an error notice, an event as a response, recommendations as a list to choose from.
 */
class RenderJobTest {

    @Test
    fun `alert, event and recommendations from the cloud show on the avatar`() {
        VoiceJobs.signedIn()
        // what shows on the avatar now would hold back the renders below
        VoiceJobs.awaitAvatarHidden()
        // Each step takes a new mark, and its awaitOutput calls are given that mark.
        var mark = VoiceJobs.outputMark()
        VoiceJobs.fromCloud(render("""{"type": "RENDER_ALERT", "title": "sorry, I could not find that", "requestId": "j16-alert"}"""))
        VoiceJobs.awaitOutput(mark, "Played sound effect ErrorChime", "to AvatarErrorNotification")
        // an alert shows for 10 s; what comes meanwhile waits for no one
        VoiceJobs.awaitOutput(mark, "AvatarErrorNotification to AvatarHidden", timeoutMs = 20_000)

        mark = VoiceJobs.outputMark()
        VoiceJobs.fromCloud(render("""{"type": "RENDER_EVENT", "title": "timer set", "requestId": "j16-event"}"""))
        VoiceJobs.awaitOutput(mark, "to AvatarContextualSuggestion")

        mark = VoiceJobs.outputMark()
        VoiceJobs.fromCloud(render(recommendations))
        // A recommendations list is expected to play the same ErrorChime as an alert.
        VoiceJobs.awaitOutput(mark, "Played sound effect ErrorChime", "to AvatarContextualSuggestionDisambiguation")
        // the list stays 30 s unless an option is chosen
        VoiceJobs.awaitAvatarHidden()
    }

    @Test
    fun `the Render agent decodes each render kind and a choice routes its operation`(): Unit = runBlocking {
        val routed = mutableListOf<Message>()
        val router = object : Router {
            override suspend fun route(message: Message) { routed += message }
        }
        // The agent's callbacks route to the recording router, so a chosen option can be checked
        // in routed.
        val agent = RenderAgent(Json { ignoreUnknownKeys = true }, RenderCallbackBuilder(router, AnalyticsRenderSelectionLogger(analytics)))
        suspend fun renderOf(params: String): Render {
            // async starts the collector, and yield lets it reach first() before handleAction
            // emits. Without this, a render emitted before anyone collects could be missed.
            val next = async { agent.renderStream.first() }
            yield()
            agent.handleAction(ActionImpl("RENDER", Json.parseToJsonElement(params).jsonObject), context)
            return next.await()
        }

        assertIs<RenderAlert>(renderOf("""{"type": "RENDER_ALERT", "title": "no", "requestId": "r1"}"""))
        assertIs<RenderEvent>(renderOf("""{"type": "RENDER_EVENT", "title": "done", "requestId": "r2"}"""))
        val list = assertIs<RenderRecommendations>(renderOf(recommendations))
        assertEquals(listOf("a six sided die", "two dice"), list.recommendations.map { it.title })
        assertEquals("j16-list", list.requestId)
        // Choosing the second option must route exactly one message to that option's target.
        list.recommendations[1].callback()
        val choice = routed.single()
        assertEquals("client:c1;agent:DesktopDiceResultAgent;version:1.0.0", choice.destination)
        val operation = assertIs<AgentOperation>(choice.data)
        // The routed operation carries the requestId from the list's requestContext, not the
        // action context's "r".
        assertEquals("j16-list", operation.requestContext.requestId)
        assertEquals("DICE_RESULT", assertIs<Intent>(operation.operation).intent)

        val confirmation = assertIs<RenderConfirmation>(renderOf(confirmation))
        assertEquals("yes" to "no", confirmation.option.confirmTitle to confirmation.option.cancelTitle)
        // Confirming routes the confirmed operation's intent as the newest routed message.
        confirmation.option.callback()
        assertEquals("CLOSE_ALL_TABS", ((routed.last().data as AgentOperation).operation as Intent).intent)

        // other actions are ignored; a render the agent cannot read fails the operation
        agent.handleAction(ActionImpl("SPEAK", JsonObject(emptyMap())), context)
        // A RENDER_ALERT without a title must fail.
        assertFailsWith<Exception> { agent.handleAction(ActionImpl("RENDER", Json.parseToJsonElement("""{"type": "RENDER_ALERT", "requestId": "r3"}""").jsonObject), context) }
        // Null params throw NullPointerException rather than being ignored like other actions.
        assertFailsWith<NullPointerException> { agent.handleAction(ActionImpl("RENDER", null), context) }
    }

    /**
     * Analytics events from the selection logger are dropped.
     */
    private val analytics = object : AnalyticsLogger {
        override fun log(eventBuilder: EventBuilder) = Unit
    }

    private val context = object : ActionContext {
        override val requestId = "r"
        // No other agent can be looked up from this context.
        override suspend fun get(agentName: String): ActionDispatcher.Agent? = null
    }

    /**
     * "j16-list" is the requestId that the list and the routed choice are expected to carry.
     */
    private val requestContext = """{"identity": {"locale": "en-US", "clientId": "c1", "message": "client:c1"}, "availableAgents": {}, "requestId": "j16-list"}"""
    private val dice = "client:c1;agent:DesktopDiceResultAgent;version:1.0.0"
    private val recommendations = """{"type": "RENDER_RECOMMENDATIONS", "title": "which dice?", "requestContext": $requestContext,
        "recommendations": [
          {"type": "INTENT", "title": "a six sided die", "target": "$dice", "intent": "DICE_RESULT", "params": {"results": [{"sides": 6, "result": 4}]}},
          {"type": "INTENT", "title": "two dice", "target": "$dice", "intent": "DICE_RESULT", "params": {"results": [{"sides": 6, "result": 2}, {"sides": 6, "result": 5}]}}]}"""
    private val confirmation = """{"type": "RENDER_CONFIRMATION", "title": "close all tabs?", "requestContext": $requestContext,
        "confirmedOperation": {"type": "INTENT", "confirmTitle": "yes", "cancelTitle": "no", "target": "web:c1", "intent": "CLOSE_ALL_TABS"}}"""

    /**
     * Wraps render params in the envelope the cloud sends to the agent named Render, as a RENDER
     * action.
     */
    private fun render(params: String) =
        """{"destination": "Render", "data": {"type": "AGENT_OPERATION", "operation": {"type": "ACTION", "action": "RENDER", "params": $params}}}"""
}
