/*
 * Serves two agent requests, a spoken-time intent and a language-switch action, and hands anything
 * else to the DesktopAppAgent defaults. For the time intent, optional JSON params are decoded and
 * a time zone is resolved, either the system default or one returned by the REST timezone endpoint
 * for a named place, and the result is spoken or reported. The language action decodes
 * SettingsMetadata and gives the parsed locale to the localization service with the request id.
 * Key events are not handled here.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import java.time.ZoneId
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.personality.GetDateTimeUtterance
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.localization.SettingsMetadata
import org.nortador.sharedui.res.Strings

class PersonalityAgent(
    private val getDateTimeUtterance: GetDateTimeUtterance,
    private val nortadorRestServicesClient: NortadorRestServicesClient,
    private val localizationService: LocalizationService
) : DesktopAppAgent {

    override val agentName: String = "personality"
    override var agentVersion: String = "1.1.0"

    /**
     * One lenient Json instance serves every decode in this class, so payloads with extra keys
     * still decode.
     */
    private val serializer = Json {
        ignoreUnknownKeys = true
    }

    companion object {
        const val SPEAK_TIME_INTENT = "SPEAK_TIME"
        const val SWITCH_LANGUAGE_ACTION = "SWITCH_LANGUAGE"
    }

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        when (intent.intent) {
            SPEAK_TIME_INTENT -> {
                val params: SpeakTimeParams? = intent.params?.let {
                    // A params element that fails to decode throws here, before the runCatching
                    // below, so it never reaches the location error path.
                    serializer.decodeFromJsonElement<SpeakTimeParams>(it)
                }
                // Any exception from the lookup, such as an HTTP, JSON or zone id failure, renders
                // the location error, while a null result is handled by speakTimeOrShowError.
                runCatching {
                    getTimeZoneFromGeoLocation(params)
                }.onFailure {
                    intentContext.renderError(Strings.PERSONALITY_AGENT_LOCATION_API_ERROR)
                }.onSuccess {
                    speakTimeOrShowError(it, intentContext)
                }
            }
            else -> {
                super.handleIntent(intent, intentContext)
            }
        }
    }

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        when (action.action) {
            SWITCH_LANGUAGE_ACTION -> {
                val params: SettingsMetadata? = action.params?.let {
                    serializer.decodeFromJsonElement<SettingsMetadata>(it)
                }
                // Missing params leave the locale unchanged and fall back to the base handler.
                if (params != null) {
                    // A tag such as "de-DE" yields language "de" and country "DE".
                    val locale = Locale.forLanguageTag(params.locale)
                    localizationService.setLocale(
                        newLocale = locale,
                        requestId = actionContext.requestId
                    )
                } else {
                    super.handleAction(action, actionContext)
                }
            }
            else -> {
                super.handleAction(action, actionContext)
            }
        }
    }

    private suspend fun speakTimeOrShowError(
        timeZone: TimeZone?,
        intentContext: IntentContext
    ) {
        if (timeZone == null) {
            // A lookup that succeeded but found no zone is rendered as blocked rather than as an
            // error, with the same string.
            intentContext.renderBlocked(Strings.PERSONALITY_AGENT_LOCATION_API_ERROR)
        } else {
            intentContext.speak(getDateTimeUtterance(timeZone))
        }
    }

    // Without a named place the local time zone is used; a lookup that finds no zone yields null.
    private suspend fun getTimeZoneFromGeoLocation(params: SpeakTimeParams?): TimeZone? =
        if (params?.geoEntity != null) {
            getTimeZone(params)?.let {
                // ZoneId.of accepts region ids such as "Europe/Paris" but throws for unrecognised
                // ones, which the runCatching in handleIntent catches.
                TimeZone.getTimeZone(ZoneId.of(it))
            }
        } else {
            TimeZone.getDefault()
        }

    private suspend fun getTimeZone(params: SpeakTimeParams): String? {
        // The place name is URL-encoded with the platform default charset, so "New York" becomes
        // "New+York" in the query.
        val requestBuilder = nortadorRestServicesClient.getRequestBuilder(
            "location/timezone?text=${
                java.net.URLEncoder.encode(
                    params.geoEntity,
                    java.nio.charset.Charset.defaultCharset()
                )
            }"
        )
        requestBuilder.method = HttpMethod.Get
        // The statement binds the prepared builder to the shared client, and execute sends the
        // request whose body is read as raw text.
        val httpStatement = HttpStatement(requestBuilder, nortadorRestServicesClient.client)
        // The response is decoded with the lenient serializer, so fields besides "timezone" are
        // ignored; a decoding failure is turned into the location error by the caller.
        return httpStatement.execute().body<String>().let { responseString ->
            serializer.decodeFromString<TimeZoneApiResponse>(responseString)
        }.timeZone
    }

    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = emptySet()

    /**
     * Declared to return Nothing, so every call throws.
     */
    override suspend fun handleKeyEvent(event: KeyEvent): Nothing = throw UnsupportedOperationException()

    /**
     * When geo_entity is absent the default time zone is used instead of a lookup.
     */
    @Serializable
    data class SpeakTimeParams(
        @SerialName("geo_entity") val geoEntity: String? = null
    )

    /**
     * With no default value, the "timezone" key must be present even if null, or decoding throws.
     */
    @Serializable
    data class TimeZoneApiResponse(
        @SerialName("timezone") val timeZone: String?
    )
}
