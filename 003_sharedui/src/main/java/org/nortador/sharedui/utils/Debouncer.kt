package org.nortador.sharedui.utils

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Debounces invocations such that if a block of code has been invoked within the last specified
 * duration of time a check will fail
 */
class Debouncer(debouncePeriodMs: Long) {
    /**
     * Time of the last accepted call, in System.nanoTime() units.
     */
    private var lastInvocation: Long = 0
    private val debouncePeriod: Long
    init {
        // Stored in nanoseconds to compare directly with System.nanoTime(): 500 ms becomes
        // 500,000,000.
        debouncePeriod = debouncePeriodMs.toDuration(DurationUnit.MILLISECONDS).inWholeNanoseconds
    }
    /**
     * Checks if an invocation has been invoked within [debouncePeriodMs] ago
     *
     * [debouncePeriodMs] is set during the constructor instantiation of a new Debouncer
     *
     * If [debounce] has not been invoked previously it will return `true` otherwise
     * the time of the last invocation will be compared to now and returned as `true`
     * if it was beyond the [debouncePeriodMs] provided specified
     */
    fun debounce(): Boolean {
        val now = System.nanoTime()

        // A call exactly one period after the last accepted one is still rejected.
        if (now - lastInvocation <= debouncePeriod)
            return false

        // Only accepted calls move the window; rejected calls do not extend it.
        lastInvocation = now
        return true
    }
}
