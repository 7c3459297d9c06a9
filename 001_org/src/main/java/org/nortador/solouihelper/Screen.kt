package org.nortador.solouihelper

/**
 * A display as the screen capture helper sees it: its frame in desktop coordinates (the ones
 * JavaFX uses for screen bounds) and its size in pixels, which is larger on a scaled display.
 */
data class Screen(
    val id: String,
    val frameX: Double,
    val frameY: Double,
    val frameW: Double,
    val frameH: Double,
    val width: Int,
    val height: Int,
)
