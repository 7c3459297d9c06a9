package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

/**
 * Replaces this client's tenant data in its space; no response.
 */
@Serializable
data class SpaceTenantUpdateCommand(
    val from: String,
    val type: String,
    val application: String?,
    val applicationVersion: String?,
    val deviceId: String?,
    val context: LocalizationContext,
    val agents: List<SpaceAgent>,
    val action: String = "SPACE_TENANT_UPDATE",
)
