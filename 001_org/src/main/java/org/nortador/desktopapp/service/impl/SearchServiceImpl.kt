/*
 * Turns search terms into calls on the browser REST endpoints and returns either a URL string or a
 * list of integer ids. Each method builds a relative path with encoded query parameters and gets a
 * request builder from the shared client. It sends a GET for URL and weather lookups, or a POST
 * with the caller's data as body for tab and bookmark ids. It then decodes the string body with
 * Json into a result wrapper and returns its value.
 */
package org.nortador.desktopapp.service.impl

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.SearchService

class SearchServiceImpl(
    private val nortadorRestServicesClient: NortadorRestServicesClient
) : SearchService {
    override suspend fun openUrl(term: String): String? {
        val requestBuilder = nortadorRestServicesClient.getRequestBuilder("browser/open-url?text=${encode(term)}&locale=default")
        // A body that does not match the wrapper makes decodeFromString throw, and the exception
        // reaches the caller.
        return Json.decodeFromString(StringSearchResult.serializer(), nortadorRestServicesClient.client.get(requestBuilder).body<String>()).value
    }

    override suspend fun searchUrl(term: String, site: String?, type: String?): String? {
        var req = "browser/search-url?text=${encode(term)}&locale=default"
        // Null or blank site and type are left out of the query entirely rather than sent empty.
        if (!site.isNullOrBlank()) {
            req += "&site=${encode(site)}"
        }
        if (!type.isNullOrBlank()) {
            req += "&type=${encode(type)}"
        }
        val requestBuilder = nortadorRestServicesClient.getRequestBuilder(req)
        return Json.decodeFromString(StringSearchResult.serializer(), nortadorRestServicesClient.client.get(requestBuilder).body<String>()).value
    }

    override suspend fun searchTab(term: String, data: String): List<Int> {
        val requestBuilder = nortadorRestServicesClient.getRequestBuilder("browser/tab-id?text=${encode(term)}").apply {
            setBody(data)
        }
        // A null value in the response becomes an empty list, so callers never receive null.
        return Json.decodeFromString(IdArraySearchResult.serializer(), nortadorRestServicesClient.client.post(requestBuilder).body<String>()).value ?: listOf()
    }

    override suspend fun searchBookmark(term: String, data: String): List<Int> {
        val requestBuilder = nortadorRestServicesClient.getRequestBuilder("browser/bookmark-id?text=${encode(term)}").apply {
            setBody(data)
        }
        return Json.decodeFromString(IdArraySearchResult.serializer(), nortadorRestServicesClient.client.post(requestBuilder).body<String>()).value ?: listOf()
    }

    override suspend fun searchWeather(location: String?, day: String?): String? {
        var req = "browser/weather-url?locale=default"
        // Only null is skipped here, so an empty location is still sent as "location=".
        if (location != null) {
            req += "&location=${encode(location)}"
        }
        if (day != null) {
            req += "&day=${encode(day)}"
        }
        val requestBuilder = nortadorRestServicesClient.getRequestBuilder(req)
        return Json.decodeFromString(StringSearchResult.serializer(), nortadorRestServicesClient.client.get(requestBuilder).body<String>()).value
    }

    // ensure query params are URL-safe
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
}
