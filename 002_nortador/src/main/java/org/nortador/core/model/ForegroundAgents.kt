/*
 * Holds which agent ID has focus and which others are in the foreground.
 */
package org.nortador.core.model

data class ForegroundAgents(
    val focused: String? = null,
    val other: Set<String> = emptySet()
) {
    /**
     * Focused "a" with other {"b"} gives {(a,true),(b,false)}, and an ID in both appears twice.
     */
    val all = ((focused)?.let { setOf<ForegroundAgent>(ForegroundAgent(it, true)) } ?: emptySet()) +
        other.map { ForegroundAgent(it, false) }
}
