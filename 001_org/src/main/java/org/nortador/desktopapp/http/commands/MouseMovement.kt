/*
 * Serializable data holding a buttons value, an x/y pair, and a width and height.
 */
package org.nortador.desktopapp.http.commands

import kotlinx.serialization.Serializable

@Serializable
data class MouseMovement(
    val buttons: Int,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int
)
