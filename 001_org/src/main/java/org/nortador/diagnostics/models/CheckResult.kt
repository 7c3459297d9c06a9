package org.nortador.diagnostics.models

import kotlinx.serialization.Serializable

/**
 * Outcome of one check. [failureMessageIndex] picks the line of [CheckerMessages.failure] that
 * explains a failure; it is ignored when [status] is true. [assertions] are the facts the check
 * saw, one line each.
 */
@Serializable
data class CheckResult(
    val status: Boolean,
    val failureMessageIndex: Int,
    val assertions: List<String>,
)
