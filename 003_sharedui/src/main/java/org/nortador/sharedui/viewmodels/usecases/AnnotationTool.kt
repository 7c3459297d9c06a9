/*
 * Lists the four annotation tools, each carrying uppercase alternative names, such as PEN and
 * PENCIL for HandDraw.
 */
package org.nortador.sharedui.viewmodels.usecases

enum class AnnotationTool(val variants: List<String>) {
    HandDraw(listOf("HAND DRAW", "HANDDRAW", "PEN", "PENCIL")),
    StraightLine(listOf("LINE", "STRAIGHT LINE", "STRAIGHTLINE")),
    Rectangle(listOf("RECTANGLE", "SQUARE", "BOX")),
    Ellipse(listOf("ELLIPSE", "CIRCLE", "OVAL", "ROUND")),
}
