package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

/**
 * Removes this client's tenants from its space, which leaves the space; no response.
 */
@Serializable
data class SpaceTenantsDeleteCommand(val action: String = "SPACE_TENANTS_DELETE")
