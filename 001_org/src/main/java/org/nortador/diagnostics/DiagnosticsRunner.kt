package org.nortador.diagnostics

import kotlinx.coroutines.CancellationException
import mu.KotlinLogging
import org.nortador.diagnostics.models.CheckResult

/**
 * Runs the checkers one at a time by id; the id of a checker is its position in [checkers], which
 * is also the order in which the diagnostics page asks for them.
 */
class DiagnosticsRunner(private val checkers: List<Checker>) {
    /**
     * Failures are logged here with the checker's id and class.
     */
    private val logger = KotlinLogging.logger { }

    fun all(): List<Checker> = checkers

    /**
     * A checker that throws is reported as failed with its first failure message, and the error
     * as its assertion. An id outside the list throws IndexOutOfBoundsException.
     */
    suspend fun check(checkerId: Int): CheckResult {
        val checker = checkers[checkerId]
        return try {
            checker.check()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine still stops the run instead of
            // turning into a failed check.
            throw e
        } catch (e: Exception) {
            logger.error(e) { "Diagnostics checker $checkerId (${checker::class.java.name}) failed" }
            // failureMessageIndex 0 picks the checker's first failure message.
            CheckResult(
                status = false,
                failureMessageIndex = 0,
                assertions = listOf("Check could not run: ${e.message ?: e::class.simpleName}")
            )
        }
    }
}
