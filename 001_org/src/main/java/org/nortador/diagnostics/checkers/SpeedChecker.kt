package org.nortador.diagnostics.checkers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KotlinLogging
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.network.ProxyConfigurationProvider
import org.nortador.diagnostics.yesOrNo

/**
 * Downloads [ORIGIN_URL] through the app's proxy and measures how long it takes. Fails with the
 * first message when the download fails or stalls for [timeBetweenTimeouts] ms (connecting or
 * between two reads), and with the second when it takes longer than [originUrlMaxDelay] ms.
 */
class SpeedChecker(
    private val timeBetweenTimeouts: Long,
    private val originUrlMaxDelay: Long,
    private val proxyConfigurationProvider: ProxyConfigurationProvider
) : Checker {
    private val logger = KotlinLogging.logger { }

    companion object {
        const val ORIGIN_URL = "https://desktopassist.example/"
        private const val FAILURE_NOT_DOWNLOADED = 0
        private const val FAILURE_TOO_SLOW = 1
    }

    /**
     * Runs on the IO dispatcher because the download blocks its thread.
     */
    override suspend fun check(): CheckResult = withContext(Dispatchers.IO) {
        // The timer also covers proxy detection and connecting, not just the transfer.
        val start = System.nanoTime()
        val downloaded = runCatching {
            // The timeout applies to connecting and to each read on its own. A slow but steady
            // download is therefore never cut off, and only originUrlMaxDelay judges the total
            // time.
            val connection = proxyConfigurationProvider.openConnection(ORIGIN_URL, timeBetweenTimeouts.toInt())
            try {
                connection.inputStream.use { input ->
                    val buffer = ByteArray(8192)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        // read returns -1 at the end of the stream.
                        if (read < 0) break
                        // The bytes are counted, not kept; the body is drained so the full
                        // transfer is timed.
                        total += read
                    }
                    total
                }
            } finally {
                // This also runs when reading throws, so the connection is released on every path.
                connection.disconnect()
            }
        }.onFailure { logger.info { "Download of $ORIGIN_URL failed: $it" } }
        // Measured on failure too, but only used when the download succeeded.
        val elapsedMillis = (System.nanoTime() - start) / 1_000_000

        val bytes = downloaded.getOrNull()
            ?: return@withContext CheckResult(
                status = false,
                FAILURE_NOT_DOWNLOADED,
                assertions = listOf("Downloaded $ORIGIN_URL: ${false.yesOrNo()}")
            )

        val fastEnough = elapsedMillis <= originUrlMaxDelay
        // KB here means 1024 bytes, and elapsed time is clamped to 1 ms so a 0 ms download cannot
        // divide by zero. For example, 512000 bytes in 2000 ms gives 250.0 KB/s.
        val kiloBytesPerSecond = bytes * 1000.0 / 1024 / elapsedMillis.coerceAtLeast(1)
        CheckResult(
            status = fastEnough,
            if (fastEnough) 0 else FAILURE_TOO_SLOW,
            assertions = listOf(
                "Downloaded $ORIGIN_URL: ${true.yesOrNo()}",
                "Download time: $elapsedMillis ms (at most $originUrlMaxDelay ms)",
                "Download speed: ${"%.1f".format(kiloBytesPerSecond)} KB/s ($bytes bytes)",
            )
        )
    }

    override fun configuration(): CheckerConfig =
        CheckerConfig(
            messages = CheckerMessages(
                success = "Your connection to Origin's servers is fast enough",
                failure = listOf(
                    "Could not download from Origin's servers",
                    "Your connection to Origin's servers is too slow",
                ),
                inProgress = "Checking the speed of your connection to Origin's servers"
            )
        )
}
