/*
 * Sends one feedback entry to the REST service and returns the session id from the reply. It pairs
 * the type with its input, encodes them as JSON, and posts the JSON under the "feedback" subpath
 * using the shared client's request builder and HTTP client.
 */
package org.nortador.desktopapp.service.impl

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.FeedbackInput
import org.nortador.desktopapp.service.FeedbackService
import org.nortador.desktopapp.service.FeedbackType

class FeedbackServiceImpl(
    private val nortadorRestServicesClient: NortadorRestServicesClient
) : FeedbackService {

    companion object {
        /**
         * Subpath handed to getRequestBuilder when the POST request is built.
         */
        const val URL_SUBFOLDER = "feedback"
    }

    @Serializable
    data class FeedbackRequest(val sentiment: FeedbackType, val event: FeedbackInput)
    @Serializable
    data class FeedbackResponse(val sessionId: String)

    override suspend fun send(type: FeedbackType, input: FeedbackInput): String {
        val feedback = FeedbackRequest(type, input)
        val data = Json.encodeToString(feedback)
        val builder = nortadorRestServicesClient.getRequestBuilder(URL_SUBFOLDER)
        builder.setBody(data)
        builder.method = HttpMethod.Post
        val statement = HttpStatement(builder, nortadorRestServicesClient.client)
        val httpResponse = statement.execute()
        /**
         * Reads the whole reply as plain text, which the next line decodes by hand.
         */
        val string = httpResponse.call.body<String>()
        val feedbackResponse = Json.decodeFromString<FeedbackResponse>(string)
        return feedbackResponse.sessionId
    }
}
