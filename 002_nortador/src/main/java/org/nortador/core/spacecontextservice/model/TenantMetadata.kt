/*
 * Declares read-only tenant properties, three of them nullable, plus constant strings usable as
 * the type and status values.
 */
package org.nortador.core.spacecontextservice.model

interface TenantMetadata {
    val name: String
    val role: String
    val clientVersion: String
    val alternateId: String?
    val applicationName: String?
    val applicationVersion: String?
    val type: String
    val status: String

    companion object {
        const val TYPE = "CLIENT"
        const val STATUS_ONLINE = "ONLINE"
    }
}
