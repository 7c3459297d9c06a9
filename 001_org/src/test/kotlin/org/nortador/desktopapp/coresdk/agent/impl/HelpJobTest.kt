package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram

/**
 * J30: HELP and TEACHER_GUIDE with a question open the teacher portal's help search in the system
 * browser through a pairing one-time code; without one, the help page opens in the browser extension.
 */
class HelpJobTest {

    @Test
    fun `help with a question opens the paired help search, without one the extension opens the help page`() {
        // This signs in and waits for the cloud connection before any intent is sent.
        SignedInProgram.clientId()
        listOf("HELP" to "timers & alarms", "TEACHER_GUIDE" to "spotlight").forEach { (intent, question) ->
            val opened = SignedInProgram.openedUrls().size
            // Counts are taken before each intent, so only the URL and pairing call it causes are
            // looked at.
            val paired = SignedInProgram.received("signIn").size
            SignedInProgram.send("Help", "INTENT", intent, """{"utterance": "how do I use it", "content": "$question"}""")
            val url = RunningProgram.await { SignedInProgram.openedUrls().drop(opened).firstOrNull() }
            assertNotNull(url, "$intent opened nothing")
            assertTrue("/login/web/ott?code=" in url, url)
            val redirect = SignedInProgram.received("signIn").drop(paired)
                .single { it["call"]?.jsonPrimitive?.content == "pairing" }["redirectUri"]!!.jsonPrimitive.content
            // The question is form-encoded, so "timers & alarms" must appear as
            // "timers+%26+alarms". The utterance is compared as already encoded.
            assertTrue(redirect.endsWith("/help?utterance=how+do+I+use+it&query=" + java.net.URLEncoder.encode(question, Charsets.UTF_8)), redirect)
        }

        ExtensionSocket().use { extension ->
            extension.nextAction("login")
            // An utterance of one space and no content carries no question, so the help page goes
            // to the extension without a one-time code.
            SignedInProgram.send("Help", "INTENT", "HELP", """{"utterance": " "}""")
            val open = extension.nextAction("OPEN_URL")
            assertNotNull(open, "the extension got no OPEN_URL")
            assertTrue(open["params"].toString().contains("help"), open.toString())
            assertEquals(false, open["params"].toString().contains("ott"))
        }
    }
}
