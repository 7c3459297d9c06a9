/*
 * Suspending search helpers: URL and weather lookups return a nullable String, while tab and
 * bookmark searches take a data String and return a list of Int.
 */
package org.nortador.desktopapp.service

interface SearchService {
    suspend fun openUrl(term: String): String?

    suspend fun searchUrl(term: String, site: String?, type: String?): String?

    suspend fun searchTab(term: String, data: String): List<Int>

    suspend fun searchBookmark(term: String, data: String): List<Int>

    suspend fun searchWeather(location: String?, day: String?): String?
}
