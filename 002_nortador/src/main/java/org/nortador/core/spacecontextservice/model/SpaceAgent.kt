/*
 * Serializable agent descriptor; decoding input that has no status yields ACTIVE, and equality is
 * by reference because it is not a data class.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

@Serializable
public class SpaceAgent(
    public val name: String,
    public val version: String,
    public val platform: String,
    public val interactionLevel: String,
    public val status: String = "ACTIVE",
)
