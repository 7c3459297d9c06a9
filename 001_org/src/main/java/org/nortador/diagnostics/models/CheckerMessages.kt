package org.nortador.diagnostics.models

import kotlinx.serialization.Serializable

/**
 * [failure] holds one message per way the check can fail, chosen by
 * [CheckResult.failureMessageIndex].
 */
@Serializable
data class CheckerMessages(
    val success: String,
    val failure: List<String>,
    val inProgress: String,
)
