/*
 * Health payload decoded from JSON, where the chromeExtension flag comes from the key "CE".
 */
package org.nortador.desktopapp.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.nortador.desktopapp.storage.ProductType

@Serializable
data class HealthResponse(@SerialName("CE") val chromeExtension: Boolean, val mode: ProductType)
