package org.nortador.common

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Parameters for retrying
 *
 * @param max maximum delay for retrying
 * @param initial initial delay
 * @param maxRetries maximum number of retries before giving up, null = no limit
 * @param factor factor for increasing delay, [factor] = 1.0 means no increase
 */
data class RetryParams(val initial: Duration, val max: Duration, val maxRetries: Long? = null,
                       val factor: Double = 2.0) {
    /**
     * Invalid values throw IllegalStateException at construction; factor 1.0 passes, keeping the
     * delay constant.
     */
    init {
        check(maxRetries == null || maxRetries > 0) { "max retries must be null or > 0, actual: $maxRetries" }
        check(factor >= 1) { "factor must be greater than 1.0,  actual: $factor" }
    }

    companion object {
        /**
         * Starts at 2 seconds with factor 2.0, capped at 15 minutes, giving up after 3 retries.
         */
        val DEFAULT = RetryParams(initial = 2.seconds, max = 15.minutes, maxRetries = 3)
    }
}
