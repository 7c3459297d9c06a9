/*
 * Pairs an agent ID with its focus flag, and can only be built inside the module.
 */
package org.nortador.core.model

data class ForegroundAgent internal constructor(
    val agentId: String,
    val hasFocus: Boolean
)
