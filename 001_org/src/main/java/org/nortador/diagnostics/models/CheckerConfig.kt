package org.nortador.diagnostics.models

import kotlinx.serialization.Serializable

/**
 * What the diagnostics page shows for a checker: its messages and the help offered on failure.
 */
@Serializable
data class CheckerConfig(
    val messages: CheckerMessages,
    val help: List<Help> = emptyList(),
)
