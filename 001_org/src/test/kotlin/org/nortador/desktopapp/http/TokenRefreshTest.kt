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
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.impl.RefreshTokenProviderImpl
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.state.InternalStateHandler
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.sharedui.regionselection.Region
import org.nortador.desktopapp.storage.TokenData as StoredTokenData

/**
 * The token endpoint's answers and what they lead to. ktor-client-mock is not in the offline
 * repository and the token URL is fixed to https, so a one-answer engine stands in for the server.
 */
class TokenRefreshTest {

    @OptIn(InternalAPI::class)
    private class OneAnswerEngine(val status: HttpStatusCode, val body: String) : HttpClientEngineBase("one-answer") {
        override val config = HttpClientEngineConfig()
        val sentBodies = mutableListOf<String>()

        override suspend fun execute(data: HttpRequestData): HttpResponseData {
            sentBodies += (data.body as TextContent).text
            return HttpResponseData(
                status, GMTDate(), headersOf(HttpHeaders.ContentType, "application/json"),
                HttpProtocolVersion.HTTP_1_1, ByteReadChannel(body), callContext(),
            )
        }
    }

    private val config = StageConfig(1.minutes, Region.USA)

    private fun helper(engine: OneAnswerEngine) =
        OAuth2Helper(config, HttpClient(engine) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } })

    /**
     * provider() starts Koin, and startKoin throws while another instance is running, so it is
     * stopped after each test.
     */
    @AfterTest
    fun stop() {
        stopKoin()
    }

    @Test
    fun `a successful refresh returns the new tokens and keeps the refresh token the server did not resend`() = runTest {
        // The answer has no refresh_token, so the one sent in must come back.
        val engine = OneAnswerEngine(HttpStatusCode.OK, """{"access_token":"access2","id_token":"id2"}""")
        val data = helper(engine).retrieveDataFromRefreshToken("refresh1")
        assertEquals(TokenData(accessToken = "access2", refreshToken = "refresh1", idToken = "id2"), data)
        assertTrue(engine.sentBodies.single().contains("grant_type=refresh_token"))
        assertTrue(engine.sentBodies.single().contains("refresh_token=refresh1"))
    }

    @Test
    fun `invalid_grant and 401 are unauthenticated, other errors unknown`() = runTest {
        val invalidGrant = assertFailsWith<UnauthenticatedTokenRefreshException> {
            helper(OneAnswerEngine(HttpStatusCode.BadRequest, """{"error":"invalid_grant"}""")).retrieveDataFromRefreshToken("r")
        }
        // The exception carries the HTTP status.
        assertEquals(400, invalidGrant.statusCode)
        assertFailsWith<UnauthenticatedTokenRefreshException> {
            // A 401 counts as unauthenticated by status alone, even with an empty body.
            helper(OneAnswerEngine(HttpStatusCode.Unauthorized, "")).retrieveDataFromRefreshToken("r")
        }
        val unknown = assertFailsWith<UnknownErrorInTokenRefreshException> {
            // A 400 with any error other than invalid_grant is an unknown error.
            helper(OneAnswerEngine(HttpStatusCode.BadRequest, """{"error":"invalid_request"}""")).retrieveDataFromRefreshToken("r")
        }
        assertEquals(400, unknown.statusCode)
    }

    private class MemoryTokenDao : TokenDataDao {
        /**
         * Starts with no access token, refresh token refresh1, id token id1 and no cached licence.
         */
        private val flow = MutableStateFlow(StoredTokenData(null, "refresh1", "id1", false))
        override val tokenData: StateFlow<StoredTokenData> get() = flow
        override fun updateTokens(accessToken: String, refreshToken: String?, idToken: String?, hasValidLicenseCached: Boolean): Boolean {
            flow.value = StoredTokenData(accessToken, refreshToken, idToken, hasValidLicenseCached)
            return true
        }
        /**
         * Clears only the access token; the refresh and id tokens stay.
         */
        override fun clearAccessToken(): Boolean { flow.value = flow.value.copy(accessToken = null); return true }
        override fun clear(): Boolean { flow.value = StoredTokenData(null, null, null, false); return true }
        override fun get(): StoredTokenData = flow.value
    }

    private class RecordingInternalStateHandler : InternalStateHandler {
        var loggedOut = 0
        override suspend fun onLoggedIn(loginData: TokenData) {}
        override suspend fun onLoggedOut() { loggedOut++ }
        override suspend fun beforeSwitch() {}
        override suspend fun afterSwitch() {}
    }

    private fun provider(engine: OneAnswerEngine, dao: TokenDataDao, internal: RecordingInternalStateHandler): RefreshTokenProvider {
        // Koin hands out the recording handler as InternalStateHandler, so onLoggedOut calls get
        // counted.
        startKoin { modules(module { single<InternalStateHandler> { internal } }) }
        val helper = helper(engine)
        // The proxy configuration is always null.
        val handler = StateHandler(helper, dao, LogbackService(), CognitoHelper(config), GetProxyConfiguration { null })
        return RefreshTokenProviderImpl(dao, helper, handler, InstantHelper(config))
    }

    @Test
    fun `an unauthenticated refresh clears the tokens and logs the user out`() = runTest {
        val dao = MemoryTokenDao()
        val internal = RecordingInternalStateHandler()
        // invalid_grant must clear every token and log out exactly once.
        provider(OneAnswerEngine(HttpStatusCode.BadRequest, """{"error":"invalid_grant"}"""), dao, internal).refresh(allowRetries = true)
        assertEquals(StoredTokenData(null, null, null, false), dao.get())
        assertEquals(1, internal.loggedOut)
    }

    @Test
    fun `an unknown error is retried five times, clears only the access token and does not log out`() = runTest {
        val dao = MemoryTokenDao()
        val internal = RecordingInternalStateHandler()
        // A 500 is neither invalid_grant nor 401, so it is an unknown error and is retried.
        val engine = OneAnswerEngine(HttpStatusCode.InternalServerError, """{"error":"server_error"}""")
        provider(engine, dao, internal).refresh(allowRetries = true)
        // The refresh token survives, so a later refresh can still try.
        assertEquals("refresh1", dao.get().refreshToken)
        assertNull(dao.get().accessToken)
        assertEquals(0, internal.loggedOut)
        // Five requests in all, every one answered with the 500.
        assertEquals(5, engine.sentBodies.size)
    }
}
