package org.nortador.desktopapp.view.javafx.adapters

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
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.MutableStateFlow
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.regionselection.Region

/** J9: each page the toolbar, its menu and the notices open goes to the system browser with its URL. */
class BrowserPagesRulesTest {

    /**
     * Records every requested URL. With no body it throws IOException, so the pairing lookup
     * fails.
     */
    @OptIn(InternalAPI::class)
    private class PairingEngine(private val body: String?) : HttpClientEngineBase("pairing") {
        override val config = HttpClientEngineConfig()
        val requested = LinkedBlockingQueue<String>()

        override suspend fun execute(data: HttpRequestData): HttpResponseData {
            requested += data.url.toString()
            if (body == null) throw java.io.IOException("sign-in host unreachable")
            return HttpResponseData(
                HttpStatusCode.OK, GMTDate(), headersOf(HttpHeaders.ContentType, "application/json"),
                HttpProtocolVersion.HTTP_1_1, ByteReadChannel(body), callContext(),
            )
        }
    }

    /**
     * Each expected URL below is read from this same config, so the test holds for any region's
     * values.
     */
    private val config = StageConfig(1.minutes, Region.USA)
    private val browsed = LinkedBlockingQueue<URI>()
    private val desktop = object : DesktopWrapper {
        override fun setQuitStrategy() {}
        override fun browse(uri: URI) { browsed += uri }
    }

    /**
     * The token store holds an access token, and every write reports success.
     */
    private fun restClient(engine: PairingEngine) = NortadorRestServicesClient(HttpClient(engine), config, object : TokenDataDao {
        override val tokenData = MutableStateFlow(TokenData("access", null, null, false))
        override fun updateTokens(accessToken: String, refreshToken: String?, idToken: String?, hasValidLicenseCached: Boolean) = true
        override fun clearAccessToken() = true
        override fun clear() = true
        override fun get() = tokenData.value
    })

    @Test
    fun `help, explore, terms, privacy, browser extension and diagnostics open their pages`() {
        OpenHelpUseCaseImpl(config, desktop)()
        OpenExploreUseCaseImpl(config, desktop)()
        OpenTermsAndConditionsPageImpl(desktop)()
        OpenPrivacyPolicyPageImpl(desktop)()
        OpenGetBrowserExtensionPageImpl(desktop, config)()
        OpenDiagnosticPageImpl(config, desktop)()
        // On Linux this opens nothing, so six pages are expected, not seven.
        OpenAccessibilitySettingsDummy(OS.Linux)()
        // Pages are expected in the order they were opened.
        assertEquals(
            listOf(
                config.environmentConfig.helpUrl, config.environmentConfig.exploreUrl,
                "https://www.acme.example/terms-conditions", "https://www.vendor.example/privacy-policy",
                config.applicationConfig.chromeExtensionDownloadPage,
                "http://${config.applicationConfig.serverHost}:${config.applicationConfig.serverPort}/diagnostics",
            ).map(::URI),
            browsed.toList(),
            "a Linux host has no accessibility settings page to open",
        )
    }

    @Test
    fun `the teacher toolkit opens behind a one-time pairing code, a failed lookup opens nothing`() {
        val engine = PairingEngine("""{"pair_token":"ott-42"}""")
        OpenTeacherToolkitPageImpl(desktop, config, restClient(engine))()
        val authDomain = config.environmentConfig.authDomain
        // Waits up to ten seconds, as the page opens only after the pairing lookup answers. The
        // code from the answer goes into the URL.
        assertEquals(URI("https://$authDomain/login/web/ott?code=ott-42"), browsed.poll(10, TimeUnit.SECONDS))
        val portal = java.net.URLEncoder.encode(config.environmentConfig.teacherPortalBaseUrl, Charsets.UTF_8)
        // The teacher portal URL is passed URL-encoded as UTF-8 in redirect_uri.
        assertEquals("https://$authDomain/pairing/init?redirect_uri=$portal", engine.requested.poll())

        OpenTeacherToolkitPageImpl(desktop, config, restClient(PairingEngine(null)))()
        // A failed lookup opens no page within two seconds.
        assertNull(browsed.poll(2, TimeUnit.SECONDS))
    }
}
