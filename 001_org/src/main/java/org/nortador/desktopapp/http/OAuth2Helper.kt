/*
 * Builds OAuth2 authorize and logout URLs for the configured auth domain, and trades authorization
 * codes or refresh tokens for TokenData at that domain's /oauth2/token endpoint. One PKCE verifier
 * is created per instance. It feeds the S256 challenge in loginUrl and the code_verifier form
 * field, so the login URL and the later retrieveDataFromCode call must use the same instance. Both
 * token methods go through getToken, which posts a form body and turns HTTP status and error codes
 * into typed exceptions.
 */
package org.nortador.desktopapp.http

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig

class OAuth2Helper(
    private val config: StageConfig,
    client: HttpClient,
) {
    /**
     * expectSuccess is turned off so that non-2xx responses are not thrown by the client and
     * instead reach the status mapping in getToken.
     */
    private val client: HttpClient = client.config { expectSuccess = false }
    private val charset: Charset = Charsets.UTF_8
    private val contentType = "content-type"
    private val logger: KLogger = KotlinLogging.logger {}
    /**
     * One verifier per instance, so the challenge sent by loginUrl matches the verifier sent in
     * the code exchange; both flows must use the same OAuth2Helper.
     */
    private val verifier = createVerifier()

    /**
     * This is recomputed on every read, but the challenge depends only on the fixed verifier, so
     * repeated reads give the same URL while the config stays the same.
     */
    val loginUrl: String get() {
        logger.debug { "Handling get login url function" }

        val challenge = createChallenge(verifier)

        val redirectUri =
            URLEncoder.encode(config.applicationConfig.authRedirectUrl, charset)
        val scope = URLEncoder.encode(config.applicationConfig.authScopes, charset)

        // buildMap keeps insertion order, and each entry prints as key=value, which
        // joinToString("&") relies on to produce a query such as
        // response_type=code&access_type=offline.
        val queryItems = buildMap {
            put("response_type", "code")
            put("access_type", "offline")
            put("protocol", "oauth2")
            put("code_challenge_method", "S256")
            put("code_challenge", challenge)
            put("client_id", config.environmentConfig.authClientId)
            put("redirect_uri", redirectUri)
            put("scope", scope)
        }

        val generatedUrl = buildString {
            append("https://")
            append(config.environmentConfig.authDomain)
            append("/oauth2/authorize?")
            append(queryItems.entries.joinToString("&"))
        }

        logger.debug { "Generated the following URL for auth: $generatedUrl" }
        return generatedUrl
    }

    fun getLogoutUrl(changeRegion: Boolean): String {
        logger.debug { "Handling get logout url function" }

        val redirectUri = URLEncoder.encode(
            config.applicationConfig.authLogoutRedirectUrl,
            charset,
        )

        val queryItems =
            buildMap {
                put("client_id", config.environmentConfig.authClientId)
                put("response_type", "code")
                put("logout_uri", redirectUri)
                // The Boolean is printed as true or false when the entry is joined into the query.
                put("change_region", changeRegion)
            }

        val generatedUrl =
            buildString {
                append("https://")
                append(config.environmentConfig.authDomain)
                append("/logout?")
                append(queryItems.entries.joinToString("&"))
            }

        logger.debug { "Generated the following URL for logout auth: $generatedUrl" }

        return generatedUrl
    }

    /**
     * The redirect_uri sent here must match the one in loginUrl, so both encode the same
     * authRedirectUrl.
     */
    suspend fun retrieveDataFromCode(code: String): TokenData {
        val token =
            getToken(
                mapOf(
                    "grant_type" to "authorization_code",
                    "client_id" to config.environmentConfig.authClientId,
                    "code_verifier" to verifier,
                    "code" to code,
                    "redirect_uri" to
                        URLEncoder.encode(
                            config.applicationConfig.authRedirectUrl,
                            charset,
                        ),
                ),
            )
        return TokenData(
            accessToken = token.accessToken,
            refreshToken = token.refreshToken,
            idToken = token.idToken,
        )
    }

    suspend fun retrieveDataFromRefreshToken(refreshToken: String): TokenData {
        val token =
            getToken(
                mapOf(
                    "grant_type" to "refresh_token",
                    "client_id" to config.environmentConfig.authClientId,
                    "code_verifier" to verifier,
                    "refresh_token" to refreshToken,
                ),
            )

        return TokenData(
            accessToken = token.accessToken,
            refreshToken = token.refreshToken ?: refreshToken,
            idToken = token.idToken,
        )
    }

    private suspend fun getToken(query: Map<String, String>): TokenResponse {
        try {
            val statement =
                HttpStatement(
                    HttpRequestBuilder().apply {
                        url("https://${config.environmentConfig.authDomain}/oauth2/token")
                        header(contentType, "application/x-www-form-urlencoded")
                        // The form body uses the same key=value&key=value join as the URLs, and
                        // values are inserted exactly as the callers pass them.
                        setBody(query.entries.joinToString("&"))
                        method = HttpMethod.Post
                    },
                    client,
                )

            val response = statement.execute()

            // A 200 response is read as TokenResponse, and 401 and 403 are treated as
            // unauthenticated. Any other status is parsed as RefreshTokenErrorResponse, where
            // invalid_grant also counts as unauthenticated and any other error code counts as
            // unknown.
            return when (response.status) {
                HttpStatusCode.OK -> response.call.body()
                HttpStatusCode.Unauthorized,
                HttpStatusCode.Forbidden,
                -> throw UnauthenticatedTokenRefreshException(response.status.value)
                else -> {
                    val errorResponse = response.call.body<RefreshTokenErrorResponse>()
                    when (errorResponse.error) {
                        "invalid_grant" ->
                            throw UnauthenticatedTokenRefreshException(response.status.value)
                        else -> throw UnknownErrorInTokenRefreshException(response.status.value)
                    }
                }
            }
        } catch (ex: Exception) {
            // The exception is logged and then rethrown, so callers still receive the typed
            // exceptions and any network or parsing failure unchanged.
            logger.error { "Error getting token: ${ex.message}" }
            throw ex
        }
    }

    private fun createVerifier(): String {
        val secureRandom = SecureRandom()
        // 32 random bytes encode to 43 unpadded URL-safe Base64 characters, which is within the
        // verifier length PKCE accepts.
        val codeBytes = ByteArray(32)
        secureRandom.nextBytes(codeBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(codeBytes)
    }

    // PKCE challenge: URL-safe Base64 of the SHA-256 digest of the verifier
    private fun createChallenge(verifier: String): String {
        // The verifier is already Base64url text, so encoding it as US_ASCII loses nothing.
        val bytes = verifier.toByteArray(Charsets.US_ASCII)
        val messageDigest = MessageDigest.getInstance("SHA-256")
        messageDigest.update(bytes, 0, bytes.size)
        val digestBytes = messageDigest.digest()
        // The URL-safe Commons Codec encoder leaves out padding, so the 32-byte digest becomes 43
        // characters, in the same format as the verifier.
        return org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(digestBytes)
    }
}
