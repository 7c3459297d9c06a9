package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram
import org.nortador.sharedui.res.Strings

/**
 * J32: the browser intents the cloud sends to the browser extension's web agent go through the
 * program's web agent router (BrowserAgent) and reach the extension as actions on its tabs; a name
 * matching several tabs asks which one; with an input focused, a final transcript is typed into it.
 */
class BrowserControlJobTest {

    private val tabs = """[
        {"active": false, "agentName": "BrowserAgent", "title": "Math worksheet - Google Docs", "tabId": 11, "version": "1.0.0", "url": "https://docs.google.com/document/d/1", "lastFocused": false},
        {"active": true, "agentName": "BrowserAgent", "title": "Photosynthesis - Wikipedia", "tabId": 12, "version": "1.0.0", "url": "https://en.wikipedia.org/wiki/Photosynthesis", "lastFocused": true},
        {"active": false, "agentName": "BrowserAgent", "title": "Science quiz - Google Docs", "tabId": 13, "version": "1.0.0", "url": "https://docs.google.com/document/d/2", "lastFocused": false}]"""

    @Test
    fun `browser intents reach the extension as tab actions`() {
        // Starts the program and signs it in.
        SignedInProgram.clientId()
        ExtensionSocket().use { extension ->
            extension.nextAction("login")
            extension.send(context(inputFocused = false))
            // There is no acknowledgement of the context, so a pause lets the program take the
            // tabs in before the intents depend on them.
            Thread.sleep(1_000)

            browser("OPEN_URL", """{"key": "wikipedia.org"}""")
            // The key becomes an https URL.
            assertEquals("https://wikipedia.org", extension.nextAction("OPEN_URL").param("url"))
            browser("NAVIGATE_TAB", """{"tab_direction": "next"}""")
            // The tab after the active tab 12 is 13.
            assertEquals("13", extension.nextAction("ACTIVATE_TAB_BY_ID").param("tabId"))
            browser("CLOSE_CURRENT_TAB", "{}")
            // The current tab is the active one, 12.
            assertEquals(listOf("12"), extension.nextAction("CLOSE_TABS_BY_ID")?.get("params")?.jsonObject?.get("tabIds")?.jsonArray?.map { it.jsonPrimitive.content })

            // Two titles contain "Google Docs" (tabs 11 and 13), so a choice is rendered instead
            // of a close.
            val several = browser("CLOSE_NAMED_TAB", """{"key": "google docs"}""")
            val choice = RunningProgram.await { SignedInProgram.renderOf(several) }
            assertEquals(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_SELECT_TAB, choice?.get("title")?.jsonPrimitive?.content)

            extension.send(context(inputFocused = true))
            Thread.sleep(1_000)
            RunningProgram.request("POST", "${RunningProgram.CONTROL}/cloud/messages",
                """{"data": {"type": "ASR_FINAL", "requestId": "dictation-1", "text": "the water cycle"}}""")
            assertEquals("the water cycle", extension.nextAction("transcribe").param("transcription"))
            // Puts the focus back off so later tests start without a focused input.
            extension.send(context(inputFocused = false))
        }
    }

    private fun browser(intent: String, params: String) = SignedInProgram.send("web:;agent:BrowserAgent", "INTENT", intent, params)

    private fun context(inputFocused: Boolean) =
        """{"name": "setContext", "params": {"setContext": [{"name": "BrowserAgent", "version": "1.0.0", "context": {"focus": true, "inputFocused": $inputFocused, "tabs": $tabs}}]}}"""
            .replace(Regex("\\s*\\n\\s*"), " ")

    private fun JsonObject?.param(key: String): String? {
        assertNotNull(this, "the extension got no such action")
        return this["params"]?.jsonObject?.get(key)?.jsonPrimitive?.content
    }
}
