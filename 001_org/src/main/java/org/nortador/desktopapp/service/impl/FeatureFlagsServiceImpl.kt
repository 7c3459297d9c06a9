/*
 * Fetches the desktop app's feature flags by posting a project name to a REST endpoint and mapping
 * the JSON reply into RemoteConfigFlags. It also turns those flags into a JSON string and back.
 * fetch encodes a FeatureFlagsRequest, sends it through the REST client and maps the
 * FeatureFlagsResponse with toRemoteConfigFlags. deserialize passes stored text through the same
 * mapping, and serialize goes the other way through toFeatureFlagsResponse. All three share one
 * Json instance, so network replies and stored strings follow the same format rules.
 */
package org.nortador.desktopapp.service.impl

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.nortador.desktopapp.config.remote.RemoteConfigFlags
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.FeatureFlagsService

/**
 * [FeatureFlagsServiceImpl]
 *
 * Service used to [fetch] remote config flags from the feature flags endpoint.
 * Based on [FeatureFlagsService] interface.
 * @param nortadorRestServicesClient responsible for executing the api calls
 * @constructor Create [FeatureFlagsServiceImpl]
 */
class FeatureFlagsServiceImpl(
    private val nortadorRestServicesClient: NortadorRestServicesClient
) : FeatureFlagsService {
    private val logger = KotlinLogging.logger { }
    /**
     * ignoreUnknownKeys lets a reply or stored string carry keys with no matching field without
     * failing to decode. encodeDefaults writes fields still at their default, such as null flags,
     * instead of dropping them.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /**
     * @return [RemoteConfigFlags] built from the feature flags endpoint response
     */
    override suspend fun fetch(): RemoteConfigFlags {
        // Produces {"project":"desktop-app"} as the request body.
        val serializedFeatureFlagsRequest: String = json.encodeToString(buildContext())

        val responseBody: FeatureFlagsResponse = nortadorRestServicesClient.makePostRequestRelaxed(
            FEATURE_FLAGS_ENDPOINT, serializedFeatureFlagsRequest)

        // Absent or null flags take their defaults here, so a reply of {} yields firmware update
        // on and every other flag off.
        return responseBody.toRemoteConfigFlags().also {
            logger.debug { "Remote config flags from network: $responseBody" }
            logger.debug { "Remote config flags interpreted as: $it" }
        }
    }

    override fun serialize(remoteConfigFlags: RemoteConfigFlags): String {
        // The resulting string is in the format deserialize reads back.
        val featureFlagsResponse = remoteConfigFlags.toFeatureFlagsResponse()
        return json.encodeToString(featureFlagsResponse)
    }

    override fun deserialize(serializedFeatureFlags: String): RemoteConfigFlags {
        // Throws when the text isn't JSON matching FeatureFlagsResponse. Extra keys are skipped.
        val responseBody = json.decodeFromString<FeatureFlagsResponse>(serializedFeatureFlags)

        return responseBody.toRemoteConfigFlags().also {
            logger.debug { "Remote config flags from disk (serialized): $serializedFeatureFlags" }
            logger.debug { "Remote config flags from disk: $responseBody" }
            logger.debug { "Remote config flags interpreted as: $it" }
        }
    }

    /**
     * Build the request body identifying this project
     *
     * @return a [FeatureFlagsRequest] for [FEATURE_FLAGS_PROJECT]
     */
    private fun buildContext(): FeatureFlagsRequest {
        return FeatureFlagsRequest(FEATURE_FLAGS_PROJECT)
    }

    /**
     * Only firmware update defaults to true; the other six flags default to false.
     */
    private fun FeatureFlagsResponse.toRemoteConfigFlags(): RemoteConfigFlags {
        return RemoteConfigFlags(
                enableFirmwareUpdate = enableFirmwareUpdate.orDefault(true),
                enableAnnotations = enableAnnotations.orDefault(false),
                enableTranscriptionMode = enableTranscriptionMode.orDefault(false),
                enableInputTranscriptionMode = enableInputTranscriptionMode.orDefault(false),
                enableRcuAudioFiltering = enableRcuAudioFiltering.orDefault(false),
                enableSpotlight = enableSpotlight.orDefault(false),
                enableDice = enableDice.orDefault(false)
            )
    }

    private fun RemoteConfigFlags.toFeatureFlagsResponse(): FeatureFlagsResponse {
        return FeatureFlagsResponse(
            enableFirmwareUpdate = enableFirmwareUpdate,
            enableAnnotations = enableAnnotations,
            enableTranscriptionMode = enableTranscriptionMode,
            enableInputTranscriptionMode = enableInputTranscriptionMode,
            enableRcuAudioFiltering = enableRcuAudioFiltering,
            enableSpotlight = enableSpotlight,
            enableDice = enableDice
        )
    }

    // Returns the value cast to T, or the given default when it is null
    private inline fun <reified T> Any?.orDefault(default: T): T {
        // A non-null value is cast to T, and null falls back to the default. Every response field
        // is Boolean? and every default given here is a Boolean, so the cast holds for all calls
        // in this class.
        return this?.let { it as T } ?: default
    }

    @Serializable
    data class FeatureFlagsRequest(
        val project: String
    )

    /**
     * Every field is nullable with a null default, so a missing key decodes as null and reaches
     * orDefault instead of failing the decode.
     */
    @Serializable
    data class FeatureFlagsResponse(
        val enableFirmwareUpdate: Boolean? = null,
        val enableAnnotations: Boolean? = null,
        val enableTranscriptionMode: Boolean? = null,
        val enableInputTranscriptionMode: Boolean? = null,
        val enableRcuAudioFiltering: Boolean? = null,
        val enableSpotlight: Boolean? = null,
        val enableDice: Boolean? = null
    )

    companion object {
        const val FEATURE_FLAGS_ENDPOINT = "features/flags"
        const val FEATURE_FLAGS_PROJECT = "desktop-app"
    }
}
