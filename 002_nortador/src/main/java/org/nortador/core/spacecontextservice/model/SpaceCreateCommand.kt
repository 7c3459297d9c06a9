package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

/**
 * Asks the cloud to create a space with this client as its first tenant; answered by a
 * SpaceCreatedResponse.
 */
@Serializable
data class SpaceCreateCommand(
    val tenants: Tenant,
    val action: String = "SPACE_CREATE",
) {
    /**
     * from is the device name, type its role (PRIMARY or SECONDARY) and deviceId its alternate id.
     */
    @Serializable
    data class Tenant(
        val from: String,
        val type: String,
        val application: String?,
        val applicationVersion: String?,
        val deviceId: String?,
        val context: LocalizationContext,
        val agents: List<SpaceAgent>,
    )
}
