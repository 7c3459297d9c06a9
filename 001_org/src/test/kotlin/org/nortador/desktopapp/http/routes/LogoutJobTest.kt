package org.nortador.desktopapp.http.routes

import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.nortador.desktopapp.RunningProgram

/**
 * J6: log out on the running program: logout_da on the /ipc WebSocket (and GET /logoutda) opens the
 * sign-in host's logout page; when it sends the browser back to /logoutcompleted the tokens are
 * cleared and the cloud connection closed.
 */
class LogoutJobTest {

    @Test
    fun `logout_da on the ipc websocket opens the logout page, whose return logs out and disconnects`() {
        RunningProgram.start()
        AccountSteps.ensureLoggedIn()
        // The count of already opened URLs, so the logout page is found among the new ones.
        val before = AccountSteps.openedUrls().size

        // The listener does nothing, since nothing is read from this socket.
        val ipc = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://localhost:3513/ipc"), object : WebSocket.Listener {}).join()
        // true sends the command as one whole message.
        ipc.sendText("""{"command":"logout_da"}""", true).join()
        val logoutUrl = assertNotNull(RunningProgram.await { AccountSteps.openedUrls().drop(before).firstOrNull { "/logout?" in it } })
        ipc.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
        assertTrue(logoutUrl.startsWith("https://localhost:4701/logout?"), logoutUrl)
        // A plain logout keeps change_region=false.
        assertContains(logoutUrl, "change_region=false")

        // Logged in until the sign-in host sends the browser back.
        assertTrue(AccountSteps.isLoggedIn())
        val logoutCompleted = AccountSteps.redirect(logoutUrl)
        // The sign-in host sends the browser back to /logoutcompleted.
        assertEquals("http://localhost:3513/logoutcompleted", logoutCompleted)
        assertEquals("http://localhost:4702/portal/logout", AccountSteps.redirect(logoutCompleted))
        AccountSteps.awaitState(loggedIn = false)

        // Once more through GET /logoutda.
        AccountSteps.logIn()
        // GET /logoutda must reach the same state.
        AccountSteps.logOut()
    }
}
