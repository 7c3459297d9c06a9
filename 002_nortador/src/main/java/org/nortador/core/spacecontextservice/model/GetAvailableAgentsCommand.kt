package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

/**
 * Action command requesting the tenant's available agents
 */
@Serializable
class GetAvailableAgentsCommand(val action: String = "GET_TENANTS_AGENTS_SPI")
