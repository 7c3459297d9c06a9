/*
 * AnnotationToolButton that also carries the DrawingTool it stands for.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.scene.image.Image
import org.nortador.sharedui.annotations.DrawingTool

class DrawingToolButton(
    val drawingTool: DrawingTool,
    icon: Image
) : AnnotationToolButton(icon)
