/*
 * Pairs an encrypted flag string with its serialized secret key; serialization writes them under
 * the short names a and b.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("PropertyName")
@Serializable
data class EncryptedFeatureFlags(
    @SerialName("a")
    val encryptedFeatureFlags: String,
    @SerialName("b")
    val serializedSecretKey: String,
)
