package org.nortador.diagnostics.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KotlinLogging
import org.nortador.diagnostics.yesOrNo

private val logger = KotlinLogging.logger { }

/**
 * A url counts as reachable when its server answers with any HTTP status: a firewall or a missing
 * whitelist entry shows as a failed connection or a timeout instead.
 */
internal suspend fun ProxyConfigurationProvider.isReachable(url: String, timeoutMillis: Int): Boolean =
    withContext(Dispatchers.IO) {
        runCatching {
            val connection = openConnection(url, timeoutMillis)
            try {
                // HEAD asks only for the status line and headers; no body is read.
                connection.requestMethod = "HEAD"
                // Reading responseCode sends the request; any status, even 4xx or 5xx, counts as
                // reachable.
                connection.responseCode
            } finally {
                connection.disconnect()
            }
        }.onFailure { logger.info { "$url not reachable: $it" } }
            .isSuccess
    }

/**
 * One assertion line per url, and whether all of them were reachable.
 */
internal suspend fun ProxyConfigurationProvider.checkWhitelist(
    urls: List<String>,
    timeoutMillis: Int
): Pair<Boolean, List<String>> {
    // Sequential: each url waits until the previous one answers or times out.
    val reachable = urls.map { it to isReachable(it, timeoutMillis) }
    return reachable.all { it.second } to reachable.map { (url, ok) -> "$url reachable: ${ok.yesOrNo()}" }
}
