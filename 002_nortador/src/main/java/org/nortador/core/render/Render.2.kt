package org.nortador.core.render

/**
 * Kind strings are compared as plain text, so they must match the values the agent sends exactly.
 */
const val KIND_INTENT_ERROR = "INTENT_ERROR"
const val KIND_INTENT_BLOCKED = "INTENT_BLOCKED"

const val KIND_KEY_EVENT_ERROR = "KEY_EVENT_ERROR"
const val KIND_KEY_EVENT_BLOCKED = "KEY_EVENT_BLOCKED"
