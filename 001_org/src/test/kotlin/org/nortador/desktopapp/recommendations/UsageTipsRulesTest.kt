package org.nortador.desktopapp.recommendations

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngineBase
import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.callContext
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.util.InternalAPI
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.ByteReadChannel
import javafx.application.Platform
import javafx.event.Event
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.runTest
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.UsageRecommendationData
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent.SoloUsageRecommendationReceived
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.BaseAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.fxviews.avatar.AvatarViewPane
import org.nortador.sharedui.fxviews.avatar.Transcript
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation

/**
 * J12: the usage tips rotate through the list and the stored index follows; a click tip opens the
 * teacher portal page behind a one-time pairing code.
 */
class UsageTipsRulesTest {

    /**
     * Answers every request with the same pair token and records each URL, so a click's pairing
     * request can be checked.
     */
    @OptIn(InternalAPI::class)
    private class PairingEngine : HttpClientEngineBase("pairing") {
        override val config = HttpClientEngineConfig()
        /**
         * A blocking queue lets the assertions wait for requests made on other threads.
         */
        val requested = LinkedBlockingQueue<String>()

        override suspend fun execute(data: HttpRequestData): HttpResponseData {
            requested += data.url.toString()
            return HttpResponseData(
                HttpStatusCode.OK, GMTDate(), headersOf(HttpHeaders.ContentType, "application/json"),
                HttpProtocolVersion.HTTP_1_1, ByteReadChannel("""{"pair_token":"one-time-1"}"""), callContext(),
            )
        }
    }

    private val config = StageConfig(1.minutes, Region.USA)
    private val engine = PairingEngine()
    private val browsed = LinkedBlockingQueue<URI>()
    /**
     * With 24 tips, starting at 22 the three shows go 22, 23, 0.
     */
    private var storedIdx = 22

    private fun repo() = UsageRecommendationRepoImpl(
        localizationContextFlow = MutableStateFlow(LocalizationContext("en-US", "Etc/UTC")),
        dao = object : RecommendationSettingsDao {
            override fun update(lastShownIdx: Int) { storedIdx = lastShownIdx }
            override fun get() = UsageRecommendationData(storedIdx)
        },
        desktopWrapper = object : DesktopWrapper {
            override fun setQuitStrategy() {}
            override fun browse(uri: URI) { browsed += uri }
        },
        config = config,
        nortadorRestServicesClient = NortadorRestServicesClient(HttpClient(engine), config, object : TokenDataDao {
            override val tokenData = MutableStateFlow(TokenData("access", null, null, false))
            override fun updateTokens(accessToken: String, refreshToken: String?, idToken: String?, hasValidLicenseCached: Boolean) = true
            override fun clearAccessToken() = true
            override fun clear() = true
            override fun get() = tokenData.value
        }),
    )

    @Test
    fun `tips rotate from the stored index, wrap at the end and store where they are`() = runTest {
        val repo = repo()
        val size = repo.recommendations.get().size
        // Marking a tip seen before the next fetch advances the stored index.
        val shown = (1..3).map { repo.fetchNewRecommendation().recommendationText.also { repo.usageRecommendationHasSeen() } }
        assertEquals(repo.recommendations.get().let { listOf(it[22], it[23], it[0]).map { r -> r.recommendationText } }, shown)
        // After showing tip 0, the stored index is 1, the next to show.
        assertEquals(1, storedIdx)
        assertEquals(24, size)

        // 27 wraps to 27 % 24 = 3.
        storedIdx = 24 + 3 // an index stored while the list was longer lands on a valid tip
        // A new repo reads the stored index again rather than continuing the first one.
        assertEquals(repo.recommendations.get()[3].recommendationText, repo().fetchNewRecommendation().recommendationText)
    }

    @Test
    fun `a click tip opens its teacher portal page with a one-time pairing code`() = runTest {
        // Tip 3 is a click tip, the reminders one.
        storedIdx = 3
        val tip = assertIs<UsageRecommendation.ClickRecommendation>(repo().fetchNewRecommendation())
        tip.onClick()
        // onClick completes off the test thread, so wait up to 10 s for the browse. The code comes
        // from the pairing response.
        assertEquals(URI("https://${config.environmentConfig.authDomain}/login/web/ott?code=one-time-1"), browsed.poll(10, TimeUnit.SECONDS))
        // No wait is needed: the pairing request has already been made before the browse.
        assertEquals(pairingInit("/tools/reminders"), engine.requested.poll())
    }

    @Test
    fun `a click on the avatar after two click tips runs the shown tip's action alone`() {
        val hidden = SoloAvatarStateData(BaseAvatarStateData(BaseAvatarState.AvatarHidden, "", emptyList(), emptyList(), "", -1L, ""))
        val clicked = CompletableFuture<Unit>()
        // Platform.startup throws when the toolkit already runs. runCatching ignores that on later
        // runs.
        runCatching { Platform.startup {} } // once per JVM
        // The avatar must be built and driven on the FX thread.
        Platform.runLater {
            val avatar = AvatarViewPane({ _, _ -> }, {})
            repo().recommendations.get().subList(3, 5).forEach { // reminders, then shortcuts
                avatar.changeState(SoloUsageRecommendationReceived(it, (it as UsageRecommendation.ClickRecommendation).onClick).nextStateSolo(hidden))
            }
            // ENTER released on the transcript acts as a click on the avatar.
            Event.fireEvent(avatar.children.filterIsInstance<Transcript>().single(), KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false))
            clicked.complete(Unit)
        }
        clicked.get(10, TimeUnit.SECONDS)
        assertEquals(pairingInit("/tools/shortcuts"), engine.requested.poll(10, TimeUnit.SECONDS))
        // No second request within 2 s: the earlier tip's action did not run as well.
        assertEquals(null, engine.requested.poll(2, TimeUnit.SECONDS))
    }

    /**
     * redirect_uri is the portal page, URL-encoded as UTF-8.
     */
    private fun pairingInit(servicePath: String) = "https://${config.environmentConfig.authDomain}/pairing/init?redirect_uri=" +
        java.net.URLEncoder.encode(config.environmentConfig.teacherPortalBaseUrl + servicePath, Charsets.UTF_8)
}
