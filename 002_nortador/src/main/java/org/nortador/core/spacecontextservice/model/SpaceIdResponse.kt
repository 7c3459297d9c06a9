/*
 * Serializable response model that carries a single space id string.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

@Serializable
data class SpaceIdResponse(val id: String)
