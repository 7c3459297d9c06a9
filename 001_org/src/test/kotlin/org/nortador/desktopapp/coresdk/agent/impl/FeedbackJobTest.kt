package org.nortador.desktopapp.coresdk.agent.impl

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.time.Duration.Companion.minutes
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.RemoteJobs
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventProcessorFixture
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.impl.FeedbackServiceImpl
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.sharedui.regionselection.Region

/**
 * J21: THUMBS_UP / THUMBS_DOWN on the remote post feedback to the REST services. Both keys are
 * restricted: without a licence (the sign-in stand-in grants none) the running program ignores
 * them, and behind the check (setRestrictedKeysAllowed(true)) the feedback agent posts them.
 */
class FeedbackJobTest {

    /**
     * Each body received under "feedback" becomes "sentiment event", e.g. "POSITIVE RCU".
     */
    private fun feedbackSent(): List<String> =
        RemoteJobs.received("feedback").map { it["body"]!!.jsonObject.let { body -> "${body["sentiment"]!!.jsonPrimitive.content} ${body["event"]!!.jsonPrimitive.content}" } }

    @Test
    fun `without a licence the running program posts no feedback for the thumbs keys`() {
        RemoteJobs.start()
        // The program and the recorder are shared with other tests, so counts are taken before
        // pressing and only their growth is checked.
        val before = feedbackSent().size
        val ignored = RemoteJobs.outputCount("code: THUMBS_DOWN (restricted, will ignore it)")
        RemoteJobs.click("THUMBS_UP")
        RemoteJobs.click("THUMBS_DOWN")
        // This waits until THUMBS_DOWN has been logged as ignored at least twice more since the
        // count above.
        assertNotNull(RunningProgram.await { (RemoteJobs.outputCount("code: THUMBS_DOWN (restricted, will ignore it)") >= ignored + 2).takeIf { it } })
        // The extra second lets any post that was on its way arrive, so an unchanged count means
        // none was sent.
        Thread.sleep(1_000)
        assertEquals(before, feedbackSent().size)
    }

    @Test
    fun `behind the licence check the thumbs keys post positive and negative feedback, one per press`() {
        RemoteJobs.start() // the REST stand-in
        val tokens = object : TokenDataDao {
            // There is an access token for the REST client, but the cached licence flag is false.
            // The keys get through only because of setRestrictedKeysAllowed below.
            override val tokenData = MutableStateFlow(TokenData("access", null, null, false))
            override fun updateTokens(accessToken: String, refreshToken: String?, idToken: String?, hasValidLicenseCached: Boolean) = true
            override fun clearAccessToken() = true
            override fun clear() = true
            override fun get() = tokenData.value
        }
        val config = StageConfig(1.minutes, Region.USA)
        val agent = FeedbackAgent(FeedbackServiceImpl(NortadorRestServicesClient(HttpClient(CIO), config, tokens)), config)
        val fixture = KeyEventProcessorFixture(
            KeyEventProcessorFixture.Shortcuts(emptySet()), listOf(agent),
            padActionDefaultAgent = agent,
            feedbackDefaultAgent = agent,
        )
        val shown = CopyOnWriteArrayList<String>()
        // UNDISPATCHED runs the collector on this thread up to its first suspension, so it is
        // subscribed before the clicks below emit any feedback event.
        CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            agent.feedbackEvents.collect { shown += it.requestId }
        }
        val before = feedbackSent().size

        // Without this, the processor treats both thumbs keys as restricted and drops them, as the
        // first test shows.
        fixture.processor.setRestrictedKeysAllowed(true)
        fixture.click(KeyCode.THUMBS_UP)
        fixture.click(KeyCode.THUMBS_DOWN)
        // pressed again at once: the dampener lets only one through
        fixture.click(KeyCode.THUMBS_DOWN)

        // Three presses give two posts, because the repeated THUMBS_DOWN is damped.
        assertEquals(listOf("POSITIVE RCU", "NEGATIVE RCU"), feedbackSent().drop(before))
        // One feedback event (one request id) is expected per post.
        assertNotNull(RunningProgram.await { shown.takeIf { it.size == 2 } })
    }
}
