// Stand-in for the sign-in host (the program's `authDomain` setting, called as https://{authDomain}):
// the OAuth2 authorization-code flow with PKCE S256 (/oauth2/authorize, /oauth2/token with the
// authorization_code and refresh_token grants), /logout, and the pairing one-time code the program
// fetches (/pairing/init) and sends the browser to (/login/web/ott).
// The tokens it issues carry the claims the program reads (sub, exp, origin_jti, cognito:groups with
// the user-id group) and no licence claim: the program's licence check stays in force.
package org.nortador.stubs.hosts

import io.ktor.http.HttpStatusCode
import io.ktor.http.decodeURLQueryComponent
import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import mu.KotlinLogging

class SignInHost(private val issuer: String) {
    private val logger = KotlinLogging.logger {}

    private class PendingCode(val clientId: String?, val redirectUri: String, val challenge: String)

    private val codes = ConcurrentHashMap<String, PendingCode>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val pairTokens = ConcurrentHashMap<String, String>()

    private val tokenSeconds = System.getProperty("stubs.hosts.tokenSeconds")?.toLong() ?: 3600L

    fun module(app: Application) {
        app.routing {
            get("/oauth2/authorize") {
                val params = call.request.queryParameters
                val redirectUri = params["redirect_uri"]
                val challenge = params["code_challenge"]
                if (redirectUri == null || challenge == null || params["code_challenge_method"] != "S256") {
                    return@get call.respondText("redirect_uri, code_challenge and code_challenge_method=S256 are required", status = HttpStatusCode.BadRequest)
                }
                // A code is issued at once, with no sign-in step and for any redirect_uri. An
                // OAuth2 authorization server signs the user in first and redirects only to a
                // registered URI.
                val code = randomToken()
                // Codes stay here until a token request takes them and never expire, unlike OAuth2
                // authorization codes, which are short-lived.
                codes[code] = PendingCode(params["client_id"], redirectUri, challenge)
                Received.add("signIn", jsonOf("call" to "authorize", "clientId" to params["client_id"], "redirectUri" to redirectUri, "scope" to params["scope"]))
                // The request's state parameter is not sent back on this redirect. An OAuth2
                // server must return it whenever the request carries one.
                call.respondRedirect(redirectUri + (if ('?' in redirectUri) "&" else "?") + "code=$code", permanent = false)
            }

            post("/oauth2/token") {
                // The program joins key=value pairs itself and encodes only redirect_uri.
                val form = call.receiveText().split('&').filter { it.isNotEmpty() }.associate {
                    it.substringBefore('=').decodeURLQueryComponent(plusIsSpace = true) to
                        it.substringAfter('=', "").decodeURLQueryComponent(plusIsSpace = true)
                }
                val grantType = form["grant_type"]
                val clientId = form["client_id"]
                when (grantType) {
                    "authorization_code" -> {
                        val pending = form["code"]?.let { codes.remove(it) }
                        val verifier = form["code_verifier"]
                        val ok = pending != null && verifier != null &&
                            (pending.clientId == null || pending.clientId == clientId) &&
                            pending.redirectUri == form["redirect_uri"] &&
                            s256(verifier) == pending.challenge
                        Received.add("signIn", jsonOf("call" to "token", "grantType" to grantType, "clientId" to clientId, "granted" to ok))
                        logger.info { "Token request, grant $grantType, granted: $ok" }
                        if (!ok) return@post call.respondJson(jsonOf("error" to "invalid_grant"), HttpStatusCode.BadRequest)
                        val refreshToken = randomToken()
                        refreshTokens[refreshToken] = USER_SUB
                        call.respondJson(tokenResponse(clientId, refreshToken))
                    }
                    "refresh_token" -> {
                        val ok = form["refresh_token"]?.let { refreshTokens.containsKey(it) } == true
                        Received.add("signIn", jsonOf("call" to "token", "grantType" to grantType, "clientId" to clientId, "granted" to ok))
                        logger.info { "Token request, grant $grantType, granted: $ok" }
                        if (!ok) return@post call.respondJson(jsonOf("error" to "invalid_grant"), HttpStatusCode.BadRequest)
                        // Like the real host, a refresh gives no new refresh token.
                        call.respondJson(tokenResponse(clientId, null))
                    }
                    else -> call.respondJson(jsonOf("error" to "unsupported_grant_type"), HttpStatusCode.BadRequest)
                }
            }

            get("/logout") {
                val logoutUri = call.request.queryParameters["logout_uri"]
                    ?: return@get call.respondText("logout_uri is required", status = HttpStatusCode.BadRequest)
                Received.add("signIn", jsonOf("call" to "logout", "clientId" to call.request.queryParameters["client_id"], "changeRegion" to call.request.queryParameters["change_region"]))
                call.respondRedirect(logoutUri, permanent = false)
            }

            get("/pairing/init") {
                val redirectUri = call.request.queryParameters["redirect_uri"]
                    ?: return@get call.respondText("redirect_uri is required", status = HttpStatusCode.BadRequest)
                val pairToken = randomToken()
                pairTokens[pairToken] = redirectUri
                Received.add("signIn", jsonOf("call" to "pairing", "redirectUri" to redirectUri))
                call.respondJson(jsonOf("pair_token" to pairToken))
            }

            get("/login/web/ott") {
                val redirectUri = call.request.queryParameters["code"]?.let { pairTokens.remove(it) }
                    ?: return@get call.respondText("unknown or used code", status = HttpStatusCode.BadRequest)
                call.respondRedirect(redirectUri, permanent = false)
            }
        }
    }

    /** Forgets the refresh tokens issued so far: a refresh with one is answered invalid_grant. */
    fun revokeRefreshTokens(): Int = refreshTokens.size.also { refreshTokens.clear() }

    private fun tokenResponse(clientId: String?, refreshToken: String?) = buildJsonObject {
        put("access_token", accessToken(clientId))
        put("id_token", idToken(clientId))
        refreshToken?.let { put("refresh_token", it) }
        put("token_type", "Bearer")
        put("expires_in", tokenSeconds)
    }

    private fun accessToken(clientId: String?): String {
        val now = System.currentTimeMillis() / 1000
        return jwt(
            jsonOf(
                "sub" to USER_SUB,
                "cognito:groups" to JsonArray(listOf(JsonPrimitive(USER_ID_GROUP_PREFIX + USER_ID))),
                "iss" to issuer,
                "client_id" to clientId,
                "origin_jti" to randomToken(),
                "jti" to randomToken(),
                "token_use" to "access",
                "scope" to "openid email profile",
                "username" to USER_NAME,
                "iat" to now,
                "auth_time" to now,
                "exp" to now + tokenSeconds,
            ),
        )
    }

    private fun idToken(clientId: String?): String {
        val now = System.currentTimeMillis() / 1000
        return jwt(
            jsonOf(
                "sub" to USER_SUB,
                "cognito:groups" to JsonArray(listOf(JsonPrimitive(USER_ID_GROUP_PREFIX + USER_ID))),
                "iss" to issuer,
                "aud" to clientId,
                "origin_jti" to randomToken(),
                "token_use" to "id",
                "cognito:username" to USER_NAME,
                "email" to USER_EMAIL,
                "email_verified" to true,
                "iat" to now,
                "auth_time" to now,
                "exp" to now + tokenSeconds,
            ),
        )
    }

    private fun jwt(payload: JsonObject): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = jsonOf("alg" to "HS256", "typ" to "JWT", "kid" to "nortador-stub-hosts")
        val signingInput = encoder.encodeToString(header.toString().toByteArray()) + "." +
            encoder.encodeToString(payload.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(JWT_SECRET.toByteArray(), "HmacSHA256")) }
        return signingInput + "." + encoder.encodeToString(mac.doFinal(signingInput.toByteArray()))
    }

    private fun s256(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun randomToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })

    companion object {
        private val random = SecureRandom()

        // HS256 key of the issued tokens, for a stand-in that wants to check them.
        const val JWT_SECRET = "nortador-stub-hosts-jwt-secret"
        const val USER_SUB = "0d6f4a52-7c1e-4c2b-9a8e-5b3f1c2d4e60"
        const val USER_ID = "stub-teacher-1"
        const val USER_NAME = "stub-teacher"
        const val USER_EMAIL = "stub-teacher@school.example"

        // The program reads the user id from the group that starts with this (log/layout/LogDefinitions.kt).
        const val USER_ID_GROUP_PREFIX = "https://vendor.example/identity/user/"
    }
}
