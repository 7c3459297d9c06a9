package org.nortador.sharedui.search

/**
 * Area of a screen given as fractions of its size: x and w of the width, y and h of the height.
 */
data class PercentageRect(
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
)
