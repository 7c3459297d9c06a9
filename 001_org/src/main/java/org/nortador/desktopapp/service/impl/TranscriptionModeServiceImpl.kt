/*
 * Sends transcription text to the active session on the REST service as a "Classnotes" activity.
 * Every call first resolves the active session. Only `send` may create a missing session, which
 * also opens it in the teacher portal through the internal browser agent. With the session id, the
 * code lists the session's activities and either PATCHes the first "Classnotes" one or POSTs a new
 * one. Request bodies are built from the nested serializable classes below and encoded with the
 * shared `jsonFormat`.
 */
package org.nortador.desktopapp.service.impl

import io.ktor.client.plugins.ClientRequestException
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.TranscriptionModeService
import java.time.Instant
import java.time.format.DateTimeFormatter

class TranscriptionModeServiceImpl(
    private val nortadorRestServicesClient: NortadorRestServicesClient,
    private val internalBrowserAgent: InternalBrowserAgent,
    private val stageConfig: StageConfig,
) : TranscriptionModeService {
    private val logger: KLogger = KotlinLogging.logger {}

    /**
     * Encodes every request body in this class. `encodeDefaults` and `explicitNulls` make each
     * property appear in the JSON even when it holds a default or null.
     */
    @OptIn(ExperimentalSerializationApi::class)
    private val jsonFormat =  Json {
        explicitNulls = true
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /**
     * Passing true means a missing session is created rather than reported as null. The `!!`
     * relies on that, since the created session's `id` is a non-null String.
     */
    override suspend fun send(transcriptionText: String) {
        val activeSessionId = getActiveSessionId(true)!!

        logger.info("Active session ID: $activeSessionId")

        val activitiesInSession = nortadorRestServicesClient.makeGetRequestRelaxed<List<ActivityInSession>>("$SESSIONS_API/$activeSessionId/activities")

        logger.debug("Activities in session: $activitiesInSession")

        // Only the first activity whose type equals "Classnotes" is used. Any further ones are
        // ignored, and an empty list falls through to creating a new activity.
        val classNotesActivityInSession = activitiesInSession.firstOrNull { it.type == TRANSCRIPTION_MODE_ACTIVITY_NAME }

        // Reuse the existing classnotes activity of the session if there is one
        if (classNotesActivityInSession != null) {
            appendToExistingTranscriptionActivityInSession(transcriptionText, activeSessionId, classNotesActivityInSession)
            logger.info { "Updated classnotes activity content with id ${classNotesActivityInSession.id} including new transcription" }

            return
        }

        // A new activity carries the type plus content holding exactly one transcript, stamped
        // with the current UTC time.
        val request = CreateTranscriptionTaskRequest(TRANSCRIPTION_MODE_ACTIVITY_NAME, getRequestContent(transcriptionText))

        val requestBody = jsonFormat.encodeToString(request)

        logger.info("Creating transcription task with request body: $requestBody")

        val createTaskResponse = nortadorRestServicesClient.makePostRequestRelaxed<CreateTranscriptionTaskResponse>("$SESSIONS_API/$activeSessionId/activities", requestBody)

        logger.info { "Transcription task created with id: ${createTaskResponse.id}" }
    }

    /**
     * Unlike `send`, this never creates a session or an activity. It silently does nothing when
     * there is no active session or no "Classnotes" activity yet.
     */
    override suspend fun saveTransition() {
        val activeSessionId = getActiveSessionId(false)

        if (activeSessionId == null) {
            return
        }

        logger.info("Saving transition, active session ID: ${activeSessionId}")

        val transcriptionActivityInSession = getTranscriptionActivityInSession(activeSessionId)

        if (transcriptionActivityInSession == null) {
            return
        }

        // The transition is sent as an ordinary transcript whose text is the fixed marker constant
        // rather than spoken text.
        appendToExistingTranscriptionActivityInSession(TRANSCRIPTION_MODE_TRANSITION_INTERNAL_ID, activeSessionId, transcriptionActivityInSession)
    }

    /**
     * PATCHes `sessions/{sessionId}/activities/{activityId}` with content holding one timestamped
     * transcript. The response is decoded but not used beyond completing the request.
     */
    private suspend fun appendToExistingTranscriptionActivityInSession(content: String, activeSessionId: String, transcriptionActivityInSession: ActivityInSession) {
        val updateTaskRequest = ModifyTranscriptionTaskRequest(getRequestContent(content))

        val requestBody = jsonFormat.encodeToString(updateTaskRequest)

        val updateTaskResponse =
            nortadorRestServicesClient.makePatchRequestRelaxed<ModifyTranscriptionTaskResponse>("$SESSIONS_API/$activeSessionId/activities/${transcriptionActivityInSession.id}", requestBody)

        logger.info { "Updated classnotes activity content with id ${transcriptionActivityInSession.id} including transition"}
    }

    private suspend fun getTranscriptionActivityInSession(activeSessionId: String): ActivityInSession? {
        val activitiesInSession = nortadorRestServicesClient.makeGetRequestRelaxed<List<ActivityInSession>>("$SESSIONS_API/$activeSessionId/activities")

        logger.debug("Activities in session: $activitiesInSession")

        return  activitiesInSession.firstOrNull { it.type == TRANSCRIPTION_MODE_ACTIVITY_NAME }
    }

    /**
     * Wraps a single text in the transcript list shape shared by the create and modify requests.
     * The time is taken at the moment the body is built.
     */
    private fun getRequestContent(transcriptionText: String): CreateTranscriptionTaskContent {
        return CreateTranscriptionTaskContent(listOf(CreateTranscriptionTaskContentTranscript(transcriptionText, getCurrentTimeFormattedUTC())))
    }

    /**
     * ISO_INSTANT always renders in UTC with a trailing "Z", whatever the machine's time zone.
     */
    private fun getCurrentTimeFormattedUTC(): String {
        val current = Instant.now()

        val formatter = DateTimeFormatter.ISO_INSTANT

        return formatter.format(current)
    }

    /**
     * A 404 from the active-session endpoint means no session is active. Any other client error is
     * rethrown to the caller, and non-ClientRequestException failures are not caught here.
     */
    private suspend fun getActiveSessionId(createNewSessionIfNotActive: Boolean):String? {
        try {
            val activeSessionResponse = nortadorRestServicesClient.makeGetRequestRelaxed<GetActiveSessionResponse>("$ACTIVE_SESSION_API")

            return activeSessionResponse.id
        } catch (err: ClientRequestException) {
            if (err.response.status != HttpStatusCode.NotFound) {
                throw err
            } else {
                if (!createNewSessionIfNotActive) {
                    return null
                }

                logger.debug(err) { "Active session not found, creating a new one" }

                // Sessions are created by POSTing an empty body to `sessions`.
                val createSessionResponse = nortadorRestServicesClient.makePostRequestRelaxed<CreateSessionResponse>("$SESSIONS_API", "")

                // Open the newly created session in the teacher portal
                val sessionUrl = stageConfig.environmentConfig.teacherPortalBaseUrl + "$sessionsTeacherPortalSubUrl/session/${createSessionResponse.id}"

                // For a created id "abc", the opened URL is the stage's teacher portal base
                // followed by "/tools/sessions/session/abc".
                internalBrowserAgent.handleInternalAction(buildOpenUrlAction(sessionUrl))

                return createSessionResponse.id
            }
        }
    }

    companion object {
        const val sessionsTeacherPortalSubUrl = "/tools/sessions"
        const val SESSIONS_API = "sessions"
        /**
         * Resolves to "sessions/state/active".
         */
        const val ACTIVE_SESSION_API = "$SESSIONS_API/state/active"
        /**
         * Matched by exact, case-sensitive equality against each activity's `type`.
         */
        const val TRANSCRIPTION_MODE_ACTIVITY_NAME = "Classnotes"
        const val TRANSCRIPTION_MODE_TRANSITION_INTERNAL_ID = "TRANSCRIPTION_MODE_TRANSITION"
    }

    @Serializable
    data class GetActiveSessionResponse (
        val id: String
    )

    @Serializable
    data class CreateSessionResponse (
        val id: String
    )

    @Serializable
    data class CreateTranscriptionTaskRequest (
       val type: String,
       val content: CreateTranscriptionTaskContent
    )

    @Serializable
    data class CreateTranscriptionTaskContent (
        val transcripts: List<CreateTranscriptionTaskContentTranscript>
    )

    @Serializable
    data class CreateTranscriptionTaskContentTranscript (
        val text: String,
        val time: String
    )

    @Serializable
    data class CreateTranscriptionTaskResponse (
        val id: String
    )

    /**
     * Carries no `type`, so an update only sends the new content.
     */
    @Serializable
    data class ModifyTranscriptionTaskRequest (
       val content: CreateTranscriptionTaskContent
    )

    @Serializable
    data class ModifyTranscriptionTaskResponse (
        val id: String
    )

    /**
     * Only `id` and `type` are read from each listed activity.
     */
    @Serializable
    data class ActivityInSession (
        val id: String,
        val type: String,
    )


}
