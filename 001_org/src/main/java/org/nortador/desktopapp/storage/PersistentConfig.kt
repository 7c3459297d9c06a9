package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

/**
 * "PersistentConfig" encapsulates the persisted configuration object
 */
@Serializable
data class PersistentConfig(
    val productType: ProductType
)
