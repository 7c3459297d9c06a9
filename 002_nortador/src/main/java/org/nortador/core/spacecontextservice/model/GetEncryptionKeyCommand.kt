/*
 * Serializable command whose action defaults to GET_AUDIO_PUBLIC_KEY when not given.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

@Serializable
data class GetEncryptionKeyCommand(val action: String = "GET_AUDIO_PUBLIC_KEY")
