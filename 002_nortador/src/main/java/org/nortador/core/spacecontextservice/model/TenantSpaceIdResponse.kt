/*
 * Serializable response that nests its space id inside a tenant object.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

@Serializable
data class TenantSpaceIdResponse(val tenant: Tenant) {
    @Serializable
    data class Tenant(val spaceId: String)
}
