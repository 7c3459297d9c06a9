package org.nortador.desktopapp.http.routes

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram

/**
 * What the browser does in the account jobs (J5-J7) against the shared running program: requests
 * without following redirects, so each hop (local server, sign-in stand-in) is seen, over HTTPS with
 * the trust store the stand-in hosts wrote. Logs in or out from whichever state the program is in.
 */
internal object AccountSteps {
    /**
     * Lazy, so the trust store is read on first use, after the hosts have written it.
     */
    private val client: HttpClient by lazy {
        val trustStore = KeyStore.getInstance("PKCS12").apply {
            // The trust store sits beside the data home, under hosts/.
            File(RunningProgram.dataHome.parentFile, "hosts/truststore.p12").inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trustStore) }
        // Redirects are never followed, so each hop's 302 and Location can be checked.
        HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .sslContext(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) })
            .build()
    }

    /** One GET as the browser sends it; answers the status and the Location header (or the body). */
    fun browse(url: String): Pair<Int, String> {
        val response = client.send(HttpRequest.newBuilder(URI(url)).GET().build(), HttpResponse.BodyHandlers.ofString())
        // A redirect answers its Location; any other answer falls back to the body.
        return response.statusCode() to (response.headers().firstValue("Location").orElse(response.body()))
    }

    /** Follows a redirect the program or a stand-in answered; fails on anything else. */
    fun redirect(url: String): String {
        // Fails on any status other than 302 and answers the next URL to browse.
        val (status, location) = browse(url)
        assertEquals(302, status, "a redirect from $url, got: $location")
        return location
    }

    fun diagnostic(): JsonObject =
        Json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.LOCAL_SERVER}/diagnostic").second).jsonObject

    /**
     * Throws if the program's state has no isUserLoggedIn.
     */
    fun isLoggedIn(): Boolean = diagnostic()["isUserLoggedIn"]!!.jsonPrimitive.boolean

    /** The client ids connected to the cloud stand-in. */
    fun cloudClients(): List<String> =
        Json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.CONTROL}/cloud").second)
            .jsonObject["clients"]!!.jsonArray.map { it.jsonObject["clientId"]!!.jsonPrimitive.content }

    /** What the sign-in stand-in received (authorize, token, logout, pairing calls). */
    fun signInCalls(): List<JsonObject> =
        (Json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.CONTROL}/received/signIn").second) as? JsonArray)
            .orEmpty().map { it.jsonObject }

    /** Waits until the program reports [loggedIn] and the cloud stand-in has a client, or none. */
    fun awaitState(loggedIn: Boolean) {
        // The login state is checked first, then the cloud connection. Each lambda answers null
        // while its state differs.
        assertNotNull(RunningProgram.await { if (isLoggedIn() == loggedIn) true else null }, "logged in: $loggedIn")
        assertNotNull(RunningProgram.await { if (cloudClients().isNotEmpty() == loggedIn) true else null }, "cloud connected: $loggedIn")
    }

    /** J5 through GET /login: the browser goes to the sign-in stand-in, which sends it back with a code. */
    fun logIn(): String {
        // Four hops: local /login, the sign-in authorize, /authcompleted, then the pairing page.
        val authorize = redirect("${RunningProgram.LOCAL_SERVER}/login")
        val authCompleted = redirect(authorize)
        val pairing = redirect(authCompleted)
        // The pairing redirect is followed only once the program reports the wanted state and the
        // cloud has a client.
        awaitState(loggedIn = true)
        return redirect(pairing)
    }

    /** J6 through GET /logoutda: the program opens the logout page; the browser follows it back. */
    fun logOut() {
        // Only URLs opened after this count are considered, because the file keeps URLs from
        // earlier steps.
        val before = openedUrls().size
        RunningProgram.request("GET", "${RunningProgram.LOCAL_SERVER}/logoutda")
        val logoutUrl = assertNotNull(RunningProgram.await { openedUrls().drop(before).firstOrNull { "/logout?" in it } })
        val logoutCompleted = redirect(logoutUrl)
        redirect(logoutCompleted)
        awaitState(loggedIn = false)
    }

    /**
     * The file is absent until the program opens its first URL; blank lines are dropped.
     */
    fun openedUrls(): List<String> =
        RunningProgram.openedUrls.takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() }.orEmpty()

    /**
     * The program is shared between tests, so each test starts from whatever state the last one
     * left.
     */
    fun ensureLoggedIn() {
        if (!isLoggedIn()) logIn()
    }

    fun ensureLoggedOut() {
        if (isLoggedIn()) logOut()
    }
}
