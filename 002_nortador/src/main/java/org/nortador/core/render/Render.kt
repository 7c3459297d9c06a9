package org.nortador.core.render

/**
 * A [Render] represents an object defined by the Agents that is rendered on the visual interface.
 * It has a [title] and a [requestId] that identifies the request it belongs to.
 */
public sealed interface Render {
    public val title: String
    public val requestId: String
    /**
     * Nullable, so renders may carry no kind at all.
     */
    public val kind: String?
}
