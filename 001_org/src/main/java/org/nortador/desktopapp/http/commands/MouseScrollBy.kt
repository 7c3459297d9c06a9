/*
 * Two integer amounts, x and y, serialized with kotlinx.serialization and nested in
 * MouseScrollRequest.
 */
package org.nortador.desktopapp.http.commands

import kotlinx.serialization.Serializable

@Serializable
data class MouseScrollBy(
    val x: Int,
    val y: Int,
)
