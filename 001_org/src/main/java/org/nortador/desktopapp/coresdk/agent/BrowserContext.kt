/*
 * Serializable browser context message whose focus is derived from its nested state.
 */
package org.nortador.desktopapp.coresdk.agent

import kotlinx.serialization.Serializable

@Serializable
data class BrowserContext(
    override val name: String,
    override val version: String,
    val context: BrowserInternalContext
): ContextMessage {
    /**
     * Getter-only with no backing field, so kotlinx.serialization does not encode it separately.
     */
    override val focus: Boolean
        get() = this.context.focus
}
