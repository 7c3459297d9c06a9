// Stand-in support (not a host of the program): the control endpoint for tries and tests.
//   GET    /                   ports of the stand-ins and the settings to point the program at them
//   GET    /received           everything the stand-ins received, by kind (feedback, uploads,
//                              logEvents, cognito, signIn, tts, images, workflows, updates)
//   GET    /received/{kind}    one kind
//   DELETE /received           forget what was received
//   GET    /sessions           the sessions and activities the REST stand-in keeps
//   GET    /routines           the routines the REST stand-in answers with
//   PUT    /routines           replace them (JSON as routine-service/routines/desktopapp answers)
//   GET    /cloud              the cloud stand-in: connected clients (client id, space, tenant), the
//                              agents they published, the transcript it answers with
//   PUT    /cloud/transcript   the text of the final transcripts from now on (the request body)
//   POST   /cloud/revoke       the cloud refuses (403) the access tokens of the connected clients from
//                              now on and closes their connections; answers how many (J7)
//   DELETE /signIn/refreshTokens  the sign-in stand-in forgets the refresh tokens it issued: a refresh
//                              is answered invalid_grant (J7, the refresh that logs out)
//   DELETE /cloud/transcript   no final transcript from now on (until the next PUT)
//   POST   /cloud/messages     send a Message (JSON) to the connected clients, or to ?clientId= only;
//                              the cloud's parts are filled in when left out (CloudHost.sendToClients);
//                              answers the messages sent. What clients sent: GET /received/cloud,
//                              their audio streams: GET /received/cloudAudio
package org.nortador.stubs.hosts

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class ControlHost(
    private val overview: JsonObject,
    private val rest: RestServicesHost,
    private val cloud: CloudHost,
    private val signIn: SignInHost,
) {

    fun module(app: Application) {
        app.routing {
            get("/") { call.respondJson(overview) }
            get("/received") { call.respondJson(Received.all()) }
            get("/received/{kind}") { call.respondJson(Received.get(call.parameters["kind"]!!)) }
            delete("/received") {
                Received.clear()
                call.respond(HttpStatusCode.NoContent, "")
            }
            get("/sessions") { call.respondJson(rest.sessionsJson()) }
            get("/routines") { call.respondJson(rest.routines) }
            put("/routines") {
                rest.routines = Json.parseToJsonElement(call.receiveText())
                call.respond(HttpStatusCode.NoContent, "")
            }
            get("/cloud") { call.respondJson(cloud.stateJson()) }
            put("/cloud/transcript") {
                cloud.transcript = call.receiveText().trim()
                call.respond(HttpStatusCode.NoContent, "")
            }
            post("/cloud/revoke") { call.respondJson(jsonOf("revoked" to cloud.revokeConnectedTokens())) }
            delete("/signIn/refreshTokens") { call.respondJson(jsonOf("revoked" to signIn.revokeRefreshTokens())) }
            delete("/cloud/transcript") {
                cloud.transcript = null
                call.respond(HttpStatusCode.NoContent, "")
            }
            post("/cloud/messages") {
                val message = runCatching { Json.parseToJsonElement(call.receiveText()) as JsonObject }.getOrNull()
                    ?: return@post call.respondJson(jsonOf("error" to "The body is not a JSON object"), HttpStatusCode.BadRequest)
                val (sent, error) = cloud.sendToClients(message, call.request.queryParameters["clientId"])
                if (sent != null) call.respondJson(sent) else call.respondJson(jsonOf("error" to error), HttpStatusCode.Conflict)
            }
        }
    }
}
