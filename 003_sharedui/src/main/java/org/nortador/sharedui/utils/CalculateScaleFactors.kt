/*
 * Turns screen bounds into a UI scale factor by stepping width and height through fixed
 * thresholds.
 */
package org.nortador.sharedui.utils

import javafx.geometry.Rectangle2D

import kotlin.math.min

fun Rectangle2D.calculateOverlayScaleFactor(): Double {
    val hScaleFactor = this.height.calculateFtueScaleFactor()

    val wScaleFactor = when {
        this.width >= 1500.0 -> 1.0
        this.width >= 1350.0 -> 0.9
        this.width >= 1200.0 -> 0.8
        this.width >= 1050.0 -> 0.7
        this.width >= 1000.0 -> 0.65
        else -> 0.5
    }

    // The smaller factor wins: for 1600×650, height gives 0.6 and width gives 1.0, so the result
    // is 0.6.
    return min(hScaleFactor, wScaleFactor)
}

/**
 * Comparisons are strict, so a height of exactly 900 gives 0.9.
 */
fun Double.calculateFtueScaleFactor() = when {
    this > 900.0 -> 1.0
    this > 800.0 -> 0.9
    this > 700.0 -> 0.8
    this > 600.0 -> 0.6
    else -> 0.4
}
