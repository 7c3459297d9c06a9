/*
 * Serializable settings wrapper whose only content is a SettingsMetadata object.
 */
package org.nortador.desktopapp.service.localization

import kotlinx.serialization.Serializable

@Serializable
data class SettingsData(
    val metadata: SettingsMetadata
)
