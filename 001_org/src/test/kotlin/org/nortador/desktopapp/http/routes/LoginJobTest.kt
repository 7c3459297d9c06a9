package org.nortador.desktopapp.http.routes

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram

/**
 * J5: log in through GET /login on the running program: the sign-in stand-in's authorize (PKCE S256)
 * sends the browser back to /authcompleted with a code, the program exchanges it, keeps the tokens,
 * opens the cloud connection and sends the browser on to the pairing page; an error from the sign-in
 * page goes to the wrong-region page without an exchange.
 */
class LoginJobTest {

    @Test
    fun `log in exchanges the code, connects to the cloud and sends the browser to pairing`() {
        RunningProgram.start()
        AccountSteps.ensureLoggedOut()
        // The call log is cumulative, so only calls made after this count belong to this login.
        val callsBefore = AccountSteps.signInCalls().size

        val authorize = AccountSteps.redirect("${RunningProgram.LOCAL_SERVER}/login")
        // The authorize URL uses PKCE with S256.
        assertTrue(authorize.startsWith("https://localhost:4701/oauth2/authorize?"), authorize)
        assertContains(authorize, "code_challenge_method=S256")
        val authCompleted = AccountSteps.redirect(authorize)
        assertTrue(authCompleted.startsWith("http://localhost:3513/authcompleted?code="), authCompleted)
        val pairing = AccountSteps.redirect(authCompleted)
        assertTrue(pairing.startsWith("https://localhost:4701/login/web/ott?code="), pairing)
        assertEquals("http://localhost:4702/portal/login", AccountSteps.redirect(pairing))

        AccountSteps.awaitState(loggedIn = true)
        // The login makes exactly one token call.
        val exchange = AccountSteps.signInCalls().drop(callsBefore).single { it["call"]?.jsonPrimitive?.content == "token" }
        assertEquals("authorization_code", exchange["grantType"]!!.jsonPrimitive.content)
        // granted is the sign-in host's verdict on the verifier against the challenge.
        assertTrue(exchange["granted"]!!.jsonPrimitive.boolean, "the stand-in checked the verifier against the challenge")
        // The stand-in's tokens carry no licence claim, and the program's own check says so.
        assertEquals(false, AccountSteps.diagnostic()["isUserSubscriptionValid"]!!.jsonPrimitive.boolean)

        // The same code a second time is refused by the sign-in host: the browser goes to the error
        // page and the session stays as it was.
        assertEquals(302 to "http://localhost:4702/portal/error", AccountSteps.browse(authCompleted))
        // The failed exchange leaves the session logged in.
        AccountSteps.awaitState(loggedIn = true)
    }

    @Test
    fun `an error from the sign-in page leads to the wrong-region page, a missing code is refused`() {
        RunningProgram.start()
        val loggedIn = AccountSteps.isLoggedIn()
        val callsBefore = AccountSteps.signInCalls().size

        // An error parameter wins over a code: the browser goes to the region page and no exchange
        // is made.
        assertEquals(
            302 to "http://localhost:4702/portal/region-error",
            AccountSteps.browse("${RunningProgram.LOCAL_SERVER}/authcompleted?error=WRONG_REGION&code=ignored"),
        )
        // Without a code the answer is 403.
        assertEquals(403, AccountSteps.browse("${RunningProgram.LOCAL_SERVER}/authcompleted").first)

        // Neither request reached the sign-in host.
        assertEquals(callsBefore, AccountSteps.signInCalls().size, "no token exchange")
        assertEquals(loggedIn, AccountSteps.isLoggedIn())
    }
}
