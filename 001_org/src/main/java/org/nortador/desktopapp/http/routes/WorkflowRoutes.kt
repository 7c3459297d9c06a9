/*
 * Registers a POST /workflows route that forwards the call to the configured workflows URL using
 * the stored access token. The handler reads the token, builds a request with bearer auth and the
 * current locale, executes it with the shared client, then returns the upstream body as JSON.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.storage.TokenDataDao

fun Route.workflowRoutes() {
    // These Koin delegates are lazy, so each dependency is resolved on first use inside a request.
    val config by inject<StageConfig>()
    val tokenDataDao by inject<TokenDataDao>()
    val client by inject<HttpClient>()
    val localizationService by inject<LocalizationService>()

    post("/workflows") {
        val accessToken = tokenDataDao.get().accessToken
        // Without a stored token, the route answers 401 and never contacts the upstream.
        if (accessToken == null) return@post call.respond(HttpStatusCode.Unauthorized)

        // Post to the configured workflows endpoint and relay its body and status
        val workflowsResponse = HttpStatement(HttpRequestBuilder().apply {
            url(config.environmentConfig.workflowsUrl)
            header("content-type", "application/json")
            header("authorization", "Bearer $accessToken")
            // The locale is read from the flow's current value on every request, so a language
            // change applies to the next call.
            header("Accept-Language", localizationService.localizationContextFlow.value.locale)
            method = HttpMethod.Post
        }, client).execute()

        // The upstream status is passed through unchanged, so upstream errors reach the caller
        // with their own code.
        call.respondText(workflowsResponse.body(), ContentType.Application.Json, workflowsResponse.status)
    }
}
