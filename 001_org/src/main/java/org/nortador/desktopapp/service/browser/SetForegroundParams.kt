/*
 * Serializable input for setForeground that carries only the window title.
 */
package org.nortador.desktopapp.service.browser

import kotlinx.serialization.Serializable

@Serializable
data class SetForegroundParams(
    val title: String,
)
