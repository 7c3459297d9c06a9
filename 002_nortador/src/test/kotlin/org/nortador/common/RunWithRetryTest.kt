package org.nortador.common

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.test.runTest

/** The retry loop that the cloud connection and space creation rest on. */
class RunWithRetryTest {
    /**
     * Three tries in all: the first try and two retries.
     */
    private val params = RetryParams(initial = 100.milliseconds, max = 500.milliseconds, maxRetries = 2)

    @Test
    fun `retries failures until the block succeeds`() = runTest {
        val errors = mutableListOf<Long>()
        // The error callback gets the number of each failed attempt, counting from 0.
        val result = runWithRetry(params, { _, attempt, _ -> errors += attempt }) { attempt ->
            if (attempt < 2) error("attempt $attempt fails") else "done at $attempt"
        }
        assertEquals("done at 2", result)
        assertEquals(listOf(0L, 1L), errors)
    }

    @Test
    fun `rethrows the last failure once maxRetries is reached`() = runTest {
        var calls = 0
        assertFailsWith<IllegalStateException> {
            runWithRetry(params, { _, _, _ -> }) { calls++; error("always fails") }
        }
        assertEquals(3, calls)
    }

    @Test
    fun `delays grow by the factor and stop at the maximum`() {
        // The delay for attempt n is 100 ms times 2^n, capped at 500 ms: 100, 200, 400, then 500
        // in place of 800.
        assertEquals(listOf(100L, 200L, 400L, 500L), (0L..3L).map { nextDelay(it, params).inWholeMilliseconds })
    }
}
