/*
 * Wraps the public key data under a single top-level data field for kotlinx.serialization.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

@Serializable
data class GetEncryptionKeyResponse(val data: GetEncryptionKeyResponseData)
