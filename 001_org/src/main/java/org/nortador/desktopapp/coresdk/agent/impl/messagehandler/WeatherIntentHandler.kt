package org.nortador.desktopapp.coresdk.agent.impl.messagehandler

import org.nortador.agent.Intent
import org.nortador.agent.util.getString
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.service.SearchService
import org.nortador.sharedui.res.Strings

/**
 * Handles weather intent messages by searching a weather URL and opening it.
 */
class WeatherIntentHandler(
    private val searchService: SearchService,
) : MessageHandler {
    /** Intent names supported by this handler. */
    override val intents: Set<String> = setOf(INTENT_GIVE_WEATHER)

    /**
     * Uses optional `geo_entity` and `day` to resolve a weather URL, then
     * dispatches an open-url action.
     *
     * Renders a blocked message if the URL is missing.
     */
    override suspend fun handleIntent(
        intent: Intent,
        intentChain: IntentChain,
        browserContext: BrowserContext,
    ) {
        // Both values may be null; the search service receives them unchanged.
        val geoEntity = intent.getString("geo_entity")
        val day = intent.getString("day")
        val weatherUrl = searchService.searchWeather(geoEntity, day)
        // A null or blank result means no weather page was found.
        if (weatherUrl.isNullOrBlank()) {
            intentChain.renderBlocked(Strings.WEATHER_INTENT_HANDLER_BLOCKED_WEATHER_URL_NOT_FOUND)
            return
        }
        // Unlike the other open handlers, this passes `true` as the second argument.
        intentChain.dispatchAction(
            buildOpenUrlAction(weatherUrl, true),
        )
    }
}
