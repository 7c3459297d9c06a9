/*
 * Shape kinds the annotation toolbar buttons select between.
 */
package org.nortador.sharedui.annotations

enum class DrawingTool {
    HandDraw,
    StraightLine,
    Rectangle,
    Ellipse
}
