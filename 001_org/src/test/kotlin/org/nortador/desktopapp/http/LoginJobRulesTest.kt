package org.nortador.desktopapp.http

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngineBase
import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.callContext
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.InternalAPI
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.ByteReadChannel
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import org.nortador.desktopapp.config.StageConfig
import org.nortador.sharedui.regionselection.Region

/** J5's code exchange (PKCE): what the token request carries against what the login URL announced. */
class LoginJobRulesTest {

    @OptIn(InternalAPI::class)
    private class TokenEngine : HttpClientEngineBase("token") {
        override val config = HttpClientEngineConfig()
        val sentBodies = mutableListOf<String>()

        override suspend fun execute(data: HttpRequestData): HttpResponseData {
            sentBodies += (data.body as TextContent).text
            return HttpResponseData(
                HttpStatusCode.OK, GMTDate(), headersOf(HttpHeaders.ContentType, "application/json"), HttpProtocolVersion.HTTP_1_1,
                ByteReadChannel("""{"access_token":"a1","refresh_token":"r1","id_token":"i1"}"""), callContext(),
            )
        }
    }

    /**
     * Values stay percent-encoded. Both sides are compared raw, so they must be encoded the same
     * way.
     */
    private fun form(text: String) = text.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }

    /**
     * S256 challenge: the SHA-256 of the verifier's UTF-8 bytes, base64url-encoded without
     * padding.
     */
    private fun s256(verifier: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    @Test
    fun `the code exchange sends the verifier of the login URL's challenge and the same redirect URI`() = runTest {
        val config = StageConfig(1.minutes, Region.USA)
        val engine = TokenEngine()
        val client = HttpClient(engine) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }
        val helper = OAuth2Helper(config, client)
        // rawQuery keeps the URL's encoding, to match the form body's encoded values.
        val login = form(URI(helper.loginUrl).rawQuery)

        assertEquals(TokenData(accessToken = "a1", refreshToken = "r1", idToken = "i1"), helper.retrieveDataFromCode("code1"))
        val exchange = form(engine.sentBodies.single())
        assertEquals("authorization_code", exchange["grant_type"])
        assertEquals("code1", exchange["code"])
        assertEquals("S256", login["code_challenge_method"])
        // The challenge recomputed from the verifier that was sent must equal the one the login
        // URL announced.
        assertEquals(login["code_challenge"], s256(exchange.getValue("code_verifier")))
        assertEquals(login["redirect_uri"], exchange["redirect_uri"])
        assertEquals(login["client_id"], exchange["client_id"])

        // Each helper has its own verifier: another one's challenge differs.
        assertNotEquals(login["code_challenge"], form(URI(OAuth2Helper(config, client).loginUrl).rawQuery)["code_challenge"])
    }
}
