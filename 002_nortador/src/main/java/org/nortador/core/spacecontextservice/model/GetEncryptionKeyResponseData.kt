/*
 * Maps the public key payload, server time and validity limit from snake_case JSON fields.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The PUBLIC_KEY serial name serves as the type discriminator in polymorphic serialization.
 */
@Serializable
@SerialName("PUBLIC_KEY")
class GetEncryptionKeyResponseData(
    @SerialName("public_key_payload")
    val publicKey: String,

    @SerialName("current_server_time_sent")
    val serverTime: Long,

    @SerialName("valid_until")
    val validUntil: Long,
)
