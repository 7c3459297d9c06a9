package org.nortador.core.router

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.agent.ActionContext
import org.nortador.agent.Agent
import org.nortador.agent.model.Action
import org.nortador.agent.model.AgentMetadata
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Identity
import org.nortador.agent.model.Message
import org.nortador.agent.model.RequestContext
import org.nortador.core.FakeCloudClient
import org.nortador.core.action
import org.nortador.core.analytics.AnalyticsInvokeAgentLogger
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.cloudclient.RateLimitingException
import org.nortador.core.context.ContextFactoryImpl
import org.nortador.core.model.asRecord
import org.nortador.core.spaceContextService
import org.nortador.core.testFormat
import org.nortador.core.toJsonObject
import org.nortador.core.webagentrouter.WebAgentRouter
import org.nortador.dataplatform.EventBuilder
import org.slf4j.LoggerFactory

/** Where RouterImpl sends a message: a local agent, the web agent router or the cloud (60 a minute). */
class RouterImplTest {
    private val log = LoggerFactory.getLogger(RouterImplTest::class.java)

    private class TestAgent : Agent {
        override val agentName = "Test"
        override val agentVersion = "1.0.0"
        val actions = mutableListOf<String>()
        override suspend fun handleAction(action: org.nortador.agent.Action, actionContext: ActionContext) {
            actions += action.action
        }
    }

    private class TestWebAgentRouter : WebAgentRouter() {
        override val webAgentRouterContext = MutableStateFlow<String?>(null)
        val received = mutableListOf<Message>()
        override suspend fun receive(message: Message) {
            received += message
        }
    }

    private val agent = TestAgent()
    private val webAgentRouter = TestWebAgentRouter()
    private val events = mutableListOf<EventBuilder>()
    private val latestRoutedMessage = MutableStateFlow<Message?>(null)

    /**
     * The identity uses client me, matching the router's client stream, and lists the Test agent
     * under the given destination.
     */
    private fun message(destination: String) = Message(
        destination,
        AgentOperation(
            RequestContext(Identity(clientId = "me"), mapOf("Test" to AgentMetadata("Test", "1.0.0", listOf(destination))), "request-1"),
            Action("PING"),
        ),
    )

    /**
     * The context factory needs a Router and the router needs the factory. The lateinit breaks
     * this cycle, and it is set before any route call can reach it.
     */
    private fun CoroutineScope.router(cloud: FakeCloudClient, cloudMessagesPerMinute: Long = 60): RouterImpl {
        lateinit var router: RouterImpl
        val contextFactory = ContextFactoryImpl(object : Router {
            override suspend fun route(message: Message) = router.route(message)
        }, testFormat, log)
        router = RouterImpl(
            clientIdStream = MutableStateFlow("me"),
            cloudRouter = CloudRouterImpl(spaceContextService(cloud), log, getLimiter(cloudMessagesPerMinute)),
            allAgents = MutableStateFlow(setOf(agent.asRecord())),
            webAgentRouter = webAgentRouter,
            contextFactory = contextFactory,
            logger = log,
            analyticsLogger = AnalyticsInvokeAgentLogger(object : AnalyticsLogger {
                override fun log(eventBuilder: EventBuilder) {
                    events += eventBuilder
                }
            }),
            latestRoutedMessage = latestRoutedMessage,
        )
        return router
    }

    @Test
    fun `an operation for an agent of this client is handled by that agent`() = runTest {
        val cloud = FakeCloudClient(backgroundScope)
        val message = message("client:me;agent:Test;version:1.0.0")
        router(cloud).route(message)
        assertEquals(listOf("PING"), agent.actions)
        assertTrue(cloud.sent.isEmpty() && webAgentRouter.received.isEmpty())
        // Every routed message is recorded as the latest, whichever way it goes.
        assertEquals(message, latestRoutedMessage.value)
        val event = events.single()
        // Local handling logs one InvokeDeviceAgent event, marked CONSUMED.
        assertEquals("InvokeDeviceAgent", event.eventTypeId)
        assertEquals("CONSUMED", event.dataJson()["outcomeType"]?.jsonPrimitive?.content)
    }

    @Test
    fun `an operation for a web agent of this client goes to the web agent router`() = runTest {
        val cloud = FakeCloudClient(backgroundScope)
        router(cloud).route(message("web:me;agent:Test;version:1.0.0"))
        assertEquals("web:me;agent:Test;version:1.0.0", webAgentRouter.received.single().destination)
        assertTrue(agent.actions.isEmpty() && cloud.sent.isEmpty())
    }

    @Test
    fun `an operation for another client goes to the cloud`() = runTest {
        val cloud = FakeCloudClient(backgroundScope)
        router(cloud).route(message("client:other;agent:Test;version:1.0.0"))
        val transport = cloud.sent.single().toJsonObject()
        // A message for another client leaves wrapped in a SEND_MESSAGE transport.
        assertEquals("SEND_MESSAGE", transport.action)
        assertEquals("client:other;agent:Test;version:1.0.0", transport["destination"]?.jsonPrimitive?.content)
        assertTrue(agent.actions.isEmpty() && webAgentRouter.received.isEmpty())
    }

    @Test
    fun `the cloud takes no more messages than the limit allows`() = runTest {
        val cloud = FakeCloudClient(backgroundScope)
        val router = router(cloud, cloudMessagesPerMinute = 2)
        val message = message("client:other;agent:Test;version:1.0.0")
        router.route(message)
        router.route(message)
        // The third message within the limit of two throws and is never sent.
        assertFailsWith<RateLimitingException> { router.route(message) }
        assertEquals(2, cloud.sent.size)
    }
}
