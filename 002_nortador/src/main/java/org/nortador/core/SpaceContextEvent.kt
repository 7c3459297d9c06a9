package org.nortador.core

/**
 * A signal this client sends to its space, e.g. a remote button press.
 */
interface SpaceContextEvent {
    val signalName: String
    val signalVersion: Long
    val payload: KeyEventPayload

    /**
     * These are the signalName values. V1 appears only in the constant names, not in the sent
     * name.
     */
    companion object {
        const val SPACE_CONTEXT_RCU_KEY_DOWN_V1 = "RCU_KEY_DOWN"
        const val SPACE_CONTEXT_RCU_KEY_UP_V1 = "RCU_KEY_UP"
        const val SPACE_CONTEXT_RCU_KEY_LONG_PRESS_V1 = "RCU_KEY_LONG_PRESS"
    }
}

/**
 * The remote button of a key signal: its key code (e.g. "MIC") and key action (e.g. "PRESSED").
 */
interface KeyEventPayload {
    val key: String
    val action: String
}
