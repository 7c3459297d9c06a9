package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.harawata.appdirs.AppDirsFactory
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.IntentImpl
import org.nortador.agent.RecommendationsBuilder
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.BrowserInternalContext
import org.nortador.desktopapp.coresdk.agent.BrowserTab
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.SearchService
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.applications.ChromeBrowserApplication
import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.BrowserType
import org.nortador.sharedui.res.Strings

/**
 * J32's rules in the browser intent handlers: which tab a name or direction picks, when a request is
 * blocked instead of dispatched, and the choices offered when a name matches several tabs or bookmarks.
 */
class BrowserIntentHandlersTest {

    /**
     * The active tab, 12, sits in the middle, so "next" and "previous" both have a neighbour.
     */
    private val tabs = listOf(
        tab(11, "Math worksheet - Google Docs", active = false),
        tab(12, "Photosynthesis - Wikipedia", active = true),
        tab(13, "Science quiz - Google Docs", active = false),
    )

    @Test
    fun `navigating by direction picks the neighbour of the active tab and blocks past the ends`() = runBlocking<Unit> {
        val handler = NavigateTabIntentHandler(FakeSearch())
        // the active tab handles scroll and select itself
        val flagged = context(tabs.map { if (it.active) it.copy(handleScroll = true, handleSelect = true) else it })
        val picked = listOf("first", "last", "next", "previous").map { direction ->
            chainFor(handler, "NAVIGATE_TAB", params("tab_direction" to direction), flagged).dispatched.single()
        }
        // first is 11, last is 13, next of 12 is 13 and previous of 12 is 11.
        assertEquals(listOf(11, 13, 13, 11), picked.map { it.second!!["tabId"]!!.jsonPrimitive.content.toInt() })
        assertEquals(setOf("ACTIVATE_TAB_BY_ID"), picked.map { it.first }.toSet())

        // With 13 active, "next" has no neighbour. The request is blocked with the not-found title
        // and nothing is dispatched.
        val lastActive = context(tabs.map { it.copy(active = it.tabId == 13) })
        val pastTheEnd = chainFor(handler, "NAVIGATE_TAB", params("tab_direction" to "next"), lastActive)
        assertEquals(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND, pastTheEnd.blocked)
        assertEquals(emptyList(), pastTheEnd.dispatched)

        // A missing tab_direction throws instead of rendering a blocked notice.
        assertFailsWith<IllegalArgumentException> { chainFor(handler, "NAVIGATE_TAB", params(), context(tabs)) }
    }

    @Test
    fun `a name matching several tabs offers each of them, one tab is acted on at once, none is blocked`() = runBlocking<Unit> {
        // The search answers 13 before 11, and the choices follow that order, not the tab list's.
        val search = FakeSearch(tabIds = mapOf("google docs" to listOf(13, 11), "wikipedia" to listOf(12)))
        val close = CloseTabsIntentHandler(search)

        val several = chainFor(close, "CLOSE_NAMED_TAB", params("key" to "google docs"), context(tabs))
        assertEquals(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_SELECT_TAB, several.blocked)
        assertEquals(listOf("Science quiz - Google Docs", "Math worksheet - Google Docs"), several.choices.map { it.first })
        // Each choice closes only its own tab.
        assertEquals(listOf(listOf(13), listOf(11)), several.choices.map { it.second.second!!.tabIds() })
        assertEquals(emptyList(), several.dispatched)

        // A single match is closed at once, without offering choices.
        val one = chainFor(close, "CLOSE_NAMED_TAB", params("key" to "wikipedia"), context(tabs))
        assertEquals(listOf("CLOSE_TABS_BY_ID" to listOf(12)), one.dispatched.map { it.first to it.second!!.tabIds() })

        val none = chainFor(close, "CLOSE_NAMED_TAB", params("key" to "spreadsheet"), context(tabs))
        assertEquals(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND, none.blocked)
    }

    @Test
    fun `closing all or the current tab needs tabs and an active one`() = runBlocking<Unit> {
        val close = CloseTabsIntentHandler(FakeSearch())
        // CLOSE_ALL_TABS sends every id in tab order; CLOSE_CURRENT_TAB sends only the active 12.
        assertEquals(listOf(11, 12, 13), chainFor(close, "CLOSE_ALL_TABS", params(), context(tabs)).dispatched.single().second!!.tabIds())
        assertEquals(listOf(12), chainFor(close, "CLOSE_CURRENT_TAB", params(), context(tabs)).dispatched.single().second!!.tabIds())

        // No tabs at all gives the tabs-closed title. Tabs with none active gives not-found.
        assertEquals(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TABS_CLOSED, chainFor(close, "CLOSE_ALL_TABS", params(), context(emptyList())).blocked)
        val noneActive = context(tabs.map { it.copy(active = false) })
        assertEquals(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND, chainFor(close, "CLOSE_CURRENT_TAB", params(), noneActive).blocked)
    }

    @Test
    fun `opening, searching and the weather dispatch OPEN_URL or block what cannot be resolved`() = runBlocking<Unit> {
        val search = FakeSearch(urls = mapOf("wikipedia" to "https://wikipedia.org"), weather = "https://weather.example/paris")
        val open = OpenIntentHandler(search)

        // OPEN_URL resolves its key through the search; OPEN takes its url as given.
        assertEquals("https://wikipedia.org", chainFor(open, "OPEN_URL", params("key" to "wikipedia"), context(tabs)).openedUrl())
        assertEquals("https://example.org", chainFor(open, "OPEN", params("url" to "https://example.org"), context(tabs)).openedUrl())
        assertEquals(Strings.OPEN_INTENT_HANDLER_BLOCKED_SITE_NOT_FOUND, chainFor(open, "OPEN_URL", params("key" to "nowhere"), context(tabs)).blocked)
        // A blank url is blocked like an unknown site.
        assertEquals(Strings.OPEN_INTENT_HANDLER_BLOCKED_SITE_NOT_FOUND, chainFor(open, "OPEN", params("url" to " "), context(tabs)).blocked)

        val site = SearchIntentHandler()
        // SEARCH_ON_SITE opens the site parameter as given. Without it the request is blocked.
        assertEquals("https://www.google.com/search?q=cats", chainFor(site, "SEARCH_ON_SITE", params("site" to "https://www.google.com/search?q=cats"), context(tabs)).openedUrl())
        assertEquals(Strings.OPEN_INTENT_HANDLER_BLOCKED_SITE_NOT_FOUND, chainFor(site, "SEARCH_ON_SITE", params(), context(tabs)).blocked)

        val weather = chainFor(WeatherIntentHandler(search), "GIVE_WEATHER", params("geo_entity" to "Paris", "day" to "tomorrow"), context(tabs))
        assertEquals("https://weather.example/paris", weather.openedUrl())
        // The weather page is opened with reuse set to true.
        assertEquals(JsonPrimitive(true), weather.dispatched.single().second!!["reuse"])
        // Location and day reach the search exactly as given in the params.
        assertEquals(listOf<Pair<String?, String?>>("Paris" to "tomorrow"), search.weatherAsked)
        // A FakeSearch with no weather URL answers null, which blocks the request.
        val noWeather = chainFor(WeatherIntentHandler(FakeSearch()), "GIVE_WEATHER", params(), context(tabs))
        assertEquals(Strings.WEATHER_INTENT_HANDLER_BLOCKED_WEATHER_URL_NOT_FOUND, noWeather.blocked)
    }

    @Test
    fun `scrolling goes to the active tab and needs a direction`() = runBlocking<Unit> {
        val scroll = ScrollIntentHandler()
        val down = chainFor(scroll, "SCROLL", params("scroll_direction" to "down"), context(tabs)).dispatched.single()
        assertEquals("SCROLL_TAB", down.first)
        // The scroll goes to the active tab's id, 12, with the requested direction.
        assertEquals(buildJsonObject { put("id", 12); put("direction", "down") }, down.second)
        // With no tabs there is no active one, so nothing is dispatched.
        assertEquals(emptyList(), chainFor(scroll, "SCROLL", params("scroll_direction" to "up"), context(emptyList())).dispatched)
        assertFailsWith<IllegalArgumentException> { chainFor(scroll, "SCROLL", params(), context(tabs)) }
    }

    @Test
    fun `a bookmark request goes to the extension and its choices come back for the same request only`() = runBlocking<Unit> {
        val handler = OpenBookmarkIntentHandler()
        val chain = chainFor(handler, "OPEN_BOOKMARK", params("key" to "docs"), context(tabs))
        // The handler does not search bookmarks itself. It hands OPEN_BOOKMARK to the extension.
        assertEquals("OPEN_BOOKMARK", chain.dispatched.single().first)

        val elements = JsonArray(listOf(
            buildJsonObject { put("title", "Class docs"); put("url", "https://docs.example/class") },
            buildJsonObject { put("title", "My docs"); put("url", "https://docs.example/mine") },
        ))
        // An answer under another request id is dropped: nothing is rendered.
        handler.handleDisambiguationRequest("another-request", elements)
        assertNull(chain.blocked)

        // Only the answer for this chain's requestId turns into choices, each carrying its url.
        handler.handleDisambiguationRequest(chain.requestId, elements)
        assertEquals(Strings.OPEN_BOOKMARK_INTENT_HANDLER_RENDER_BLOCKED_TITLE, chain.blocked)
        assertEquals(listOf("Class docs", "My docs"), chain.choices.map { it.first })
        assertEquals(listOf("https://docs.example/class", "https://docs.example/mine"),
            chain.choices.map { it.second.second!!["url"]!!.jsonPrimitive.content })
    }

    @Test
    fun `bookmarks open in the extension's browser, or are left to the extension when its browser is unknown`() = runBlocking<Unit> {
        // The expected URL is read from the same Chrome application, so the test holds on any host
        // OS.
        val browsers = BrowserApplications(listOf(ChromeBrowserApplication(AppDirsFactory.getInstance(), HostOS.hostOs)))
        val chrome = chainFor(ShowBookmarksIntentHandler(BrowserOf(BrowserType.CHROME), browsers), "SHOW_BOOKMARKS", params(), context(tabs))
        assertEquals(browsers.getBrowserFromType(BrowserType.CHROME).bookmarksUrl, chrome.openedUrl())

        // With an UNDEFINED browser the handler proceeds down the chain and dispatches nothing.
        val unknown = chainFor(ShowBookmarksIntentHandler(BrowserOf(BrowserType.UNDEFINED), browsers), "SHOW_BOOKMARKS", params(), context(tabs))
        assertTrue(unknown.proceeded)
        assertEquals(emptyList(), unknown.dispatched)
    }

    /**
     * A fresh chain per call, so each check sees only its own dispatches and notices.
     */
    private suspend fun chainFor(handler: MessageHandler, intent: String, params: JsonObject, context: BrowserContext) =
        RecordingChain().also { handler.handleIntent(IntentImpl(intent, null, params), it, context) }

    private fun params(vararg pairs: Pair<String, String>) = buildJsonObject { pairs.forEach { (k, v) -> put(k, v) } }

    private fun context(tabs: List<BrowserTab>) = BrowserContext("BrowserAgent", "1.0.0", BrowserInternalContext(true, false, tabs))

    private fun tab(id: Int, title: String, active: Boolean) =
        BrowserTab(active, "BrowserAgent", title, id, "1.0.0", "https://example.org/$id", active)

    private fun JsonObject.tabIds() = this["tabIds"]!!.jsonArray.map { it.jsonPrimitive.content.toInt() }

    /**
     * Fails unless exactly one action was dispatched and it is OPEN_URL.
     */
    private fun RecordingChain.openedUrl() = dispatched.single().also { assertEquals("OPEN_URL", it.first) }.second!!["url"]!!.jsonPrimitive.content

    private class FakeSearch(
        private val urls: Map<String, String> = emptyMap(),
        private val tabIds: Map<String, List<Int>> = emptyMap(),
        private val weather: String? = null,
    ) : SearchService {
        val weatherAsked = mutableListOf<Pair<String?, String?>>()
        /**
         * An unknown term answers null, which the open handler turns into site-not-found.
         */
        override suspend fun openUrl(term: String) = urls[term]
        override suspend fun searchUrl(term: String, site: String?, type: String?): String? = null
        /**
         * An unknown term matches no tab.
         */
        override suspend fun searchTab(term: String, data: String) = tabIds[term].orEmpty()
        override suspend fun searchBookmark(term: String, data: String): List<Int> = emptyList()
        /**
         * Records every query, even when the answer is null, so the test can check what was asked.
         */
        override suspend fun searchWeather(location: String?, day: String?) = weather.also { weatherAsked += location to day }
    }

    private class BrowserOf(private val type: BrowserType) : BrowserApplicationService {
        override fun getBrowserApplicationConfig() = BrowserApplicationConfig(type, null)
        override suspend fun updateBrowserApplicationConfig() = Unit
        override suspend fun openBrowserApplication() = Unit
        override suspend fun openBrowserApplication(url: String?) = Unit
    }

    /** The web agent router's chain as the handlers see it: what they dispatch, block or offer. */
    private class RecordingChain : IntentChain {
        val dispatched = mutableListOf<Pair<String, JsonObject?>>()
        val choices = mutableListOf<Pair<String, Pair<String, JsonObject?>>>()
        var blocked: String? = null
        var proceeded = false
        override val agentName = "BrowserAgent"
        override val version = "1.0.0"
        override val requestId = "request-1"
        override suspend fun get(agentName: String): ActionDispatcher.Agent? = null
        override suspend fun dispatchAction(action: String, params: JsonObject?) { dispatched += action to params }
        override suspend fun proceed(intent: String?, params: JsonObject?) { proceeded = true }
        /**
         * A blocked notice without a title is stored as "", so it still differs from "not blocked"
         * (null).
         */
        override suspend fun renderBlocked(title: String?) { blocked = title ?: "" }
        /**
         * The recommendations lambda is run against a recording builder, so the choices are kept
         * in the order offered.
         */
        override suspend fun renderBlocked(title: String, recommendations: suspend RecommendationsBuilder.() -> Unit) {
            blocked = title
            object : RecommendationsBuilder {
                override fun addAction(target: ActionDispatcher.Agent, title: String, action: String, params: JsonObject?) {
                    choices += title to (action to params)
                }
                override fun addAction(title: String, action: String, params: JsonObject?) { choices += title to (action to params) }
            }.recommendations()
        }
        /**
         * An error also lands in blocked, so checks on blocked see any stop.
         */
        override suspend fun renderError(title: String?) { blocked = title }
    }
}
