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

/**
 * Kind strings are compared as plain text, so they must match the values the agent sends exactly.
 */
const val KIND_INTENT_ERROR = "INTENT_ERROR"
const val KIND_INTENT_BLOCKED = "INTENT_BLOCKED"

const val KIND_KEY_EVENT_ERROR = "KEY_EVENT_ERROR"
const val KIND_KEY_EVENT_BLOCKED = "KEY_EVENT_BLOCKED"
