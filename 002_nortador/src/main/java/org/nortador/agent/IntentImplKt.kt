@file:JvmName("IntentImplKt")

package org.nortador.agent

/**
 * Maps a model Intent to IntentImpl, passing all three fields unchanged.
 */
fun org.nortador.agent.model.Intent.toIntent (): Intent =
    IntentImpl(intent, utterance, params)
