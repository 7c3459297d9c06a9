/*
 * Exposes a computed width and height as two read-only Double values.
 */
package org.nortador.sharedui.fxviews.utils

interface SoloMeasurable {
    val calculatedWidth: Double
    val calculatedHeight: Double
}
