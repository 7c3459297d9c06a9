/*
 * Serializable cache entry recording whether a valid license was cached.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

@Serializable
data class TokenCachedData(val hasValidLicenseCached: Boolean)
