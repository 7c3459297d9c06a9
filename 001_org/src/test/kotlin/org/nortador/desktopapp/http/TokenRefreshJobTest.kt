package org.nortador.desktopapp.http

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.http.routes.AccountSteps

/**
 * J7 on the running program: the cloud stand-in refuses the connected token (403) and closes the
 * connection; the program's error watcher cuts RestoreStateHook's wait short, the refresh gets new
 * tokens and the program reconnects with them. Once the sign-in host refuses the refresh token, the
 * next 403 ends in a refresh that logs the user out.
 */
class TokenRefreshJobTest {

    /**
     * Sign-in calls after index after, keeping only token calls with the refresh_token grant.
     */
    private fun refreshes(after: Int) = AccountSteps.signInCalls().drop(after)
        .filter { it["call"]?.jsonPrimitive?.content == "token" && it["grantType"]?.jsonPrimitive?.content == "refresh_token" }

    @Test
    fun `a 403 from the cloud refreshes the token and reconnects, a refused refresh logs out`() {
        RunningProgram.start()
        AccountSteps.ensureLoggedIn()
        val clientsBefore = AccountSteps.cloudClients()
        // Counted before the revoke, so only refreshes caused by it are looked at.
        val callsBefore = AccountSteps.signInCalls().size

        assertEquals(200, RunningProgram.request("POST", "${RunningProgram.CONTROL}/cloud/revoke").first)
        // Waits up to 60 s for the first refresh that follows the 403.
        val refresh = assertNotNull(RunningProgram.await(60_000) { refreshes(callsBefore).firstOrNull() })
        assertEquals(true, refresh["granted"]!!.jsonPrimitive.boolean)
        // The refreshed token has its own origin token id, so the client id the cloud sees is new.
        assertNotNull(RunningProgram.await(60_000) { AccountSteps.cloudClients().singleOrNull()?.takeIf { it !in clientsBefore } })
        assertEquals(true, AccountSteps.isLoggedIn())

        val callsBeforeRefused = AccountSteps.signInCalls().size
        // Dropping the sign-in host's refresh tokens makes the next refresh be refused.
        assertEquals(200, RunningProgram.request("DELETE", "${RunningProgram.CONTROL}/signIn/refreshTokens").first)
        assertEquals(200, RunningProgram.request("POST", "${RunningProgram.CONTROL}/cloud/revoke").first)
        val refused = assertNotNull(RunningProgram.await(60_000) { refreshes(callsBeforeRefused).firstOrNull() })
        assertEquals(false, refused["granted"]!!.jsonPrimitive.boolean)
        // A refused refresh must end logged out.
        AccountSteps.awaitState(loggedIn = false)
    }
}
