/*
 * Builds a horizontal annotation toolbar from the given drawing tools, pen colors and click
 * callbacks. The init block gathers nodes in a fixed order into a local list: color buttons, a
 * separator, tool buttons, a separator, undo/redo, clear and close. It then adds them to the HBox
 * in one call before styling and sizing the pane. Each button only forwards its click to the
 * matching constructor callback. Selection highlighting changes only through
 * setSelectedDrawingTool and setSelectedColor, which the owner calls.
 */
package org.nortador.sharedui.annotations

import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.scene.Node
import javafx.scene.control.Separator
import javafx.scene.image.Image
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.HBox
import javafx.scene.paint.Color
import javafx.scene.paint.CycleMethod
import javafx.scene.paint.LinearGradient
import javafx.scene.paint.Stop
import org.nortador.sharedui.fxviews.utils.calculateHeight
import org.nortador.sharedui.fxviews.utils.calculateWidth
import org.nortador.sharedui.fxviews.widget.AnnotationToolButton
import org.nortador.sharedui.fxviews.widget.ColorSelectionButton
import org.nortador.sharedui.fxviews.widget.DrawingToolButton
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor

private const val SPACING = 8.0
private const val PADDING = 8.0
private const val CORNER_RADIUS = 16.0
private const val COLOR_SELECTION_BUTTON_SIZE = 40.0

class DrawingControlsPane(
    private val drawingTools: List<Pair<DrawingTool, String>>,
    private val colors: Array<AnnotationPenColor>?,
    private val setPaintColor: (AnnotationPenColor) -> Unit,
    private val selectDrawingTool: (DrawingTool) -> Unit,
    private val undo: (() -> Unit)?,
    private val redo: (() -> Unit)?,
    private val clear: (() -> Unit)?,
    private val close: () -> Unit
) : HBox() {

    init {
        val items: MutableList<Node> = mutableListOf()

        // A null colors array adds no color buttons.
        colors?.forEach { color ->
            addSetPaintColor(items, color)
        }

        // An empty, non-null array still gets this separator, so the bar starts with a separator
        // and no color buttons.
        if (colors != null) {
            addSeparator(items)
        }
        addDrawingStrategySection(items)

        // This separator is always added, even when drawingTools is empty.
        addSeparator(items)

        // The section is built when either callback exists, and addUndoRedoSection adds a button
        // only for the one that is non-null.
        if (undo != null || redo != null) {
            addUndoRedoSection(items)
        }

        if (clear != null) {
            addClearButton(items)
        }
        addCloseButton(items)

        // Children are added in one call after the whole list is built, so their order is the
        // order the add helpers ran in.
        children.addAll(items)

        spacing = SPACING
        padding = Insets(PADDING)

        // The gradient is proportional, running from the left edge (0.0) to the right edge (1.0)
        // whatever the pane's width, and it fills a rounded rectangle with the same radius on
        // every corner.
        background = Background(
            BackgroundFill(
                LinearGradient(
                    0.0, 0.0, 1.0, 0.0, true,
                    CycleMethod.NO_CYCLE,
                    Stop(0.0, Color.web("#2B5D7E")),
                    Stop(1.0, Color.web("#28347C"))
                ),
                CornerRadii(CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, false),
                Insets.EMPTY
            )
        )

        // These calls run last, after the children, spacing and padding are in place.
        maxWidth = this.calculateWidth()
        maxHeight = this.calculateHeight()
    }

    /**
     * Only direct children are scanned, and every tool button whose tool differs from the argument
     * is deselected, so at most tools equal to drawingTool stay selected.
     */
    fun setSelectedDrawingTool(drawingTool: DrawingTool) = children.forEach {
        if (it is DrawingToolButton) {
            it.setSelected(drawingTool == it.drawingTool)
        }
    }

    /**
     * This takes a JavaFX Color rather than an AnnotationPenColor, so callers pass the pen color's
     * value, which is what each button was built with.
     */
    fun setSelectedColor(color: Color) {
        children.forEach {
            if (it is ColorSelectionButton) {
                it.setSelected(color == it.color)
            }
        }
    }

    private fun addSetPaintColor(items: MutableList<Node>, color: AnnotationPenColor) {
        // The button shows color.value, but its click hands the whole AnnotationPenColor to
        // setPaintColor.
        val button = ColorSelectionButton(color.value, COLOR_SELECTION_BUTTON_SIZE, COLOR_SELECTION_BUTTON_SIZE)
        button.onClick {
            setPaintColor(color)
        }
        items.add(button)
    }

    private fun addSeparator(items: MutableList<Node>) {
        val separator = Separator(Orientation.VERTICAL)
        items.add(separator)
    }

    private fun addDrawingStrategySection(items: MutableList<Node>) {
        drawingTools.forEach { drawingTool ->
            val button = DrawingToolButton(drawingTool.first, iconImage(drawingTool.second))
            button.onClick {
                selectDrawingTool(drawingTool.first)
            }
            items.add(button)
        }
    }

    private fun addUndoRedoSection(items: MutableList<Node>) {
        // Inside let, it is the non-null undo callback, so the click needs no further null check.
        undo?.let {
            val button = AnnotationToolButton(iconImage(ImageResources.icAnnotationsUndo))
            button.onClick {
                it()
            }
            items.add(button)
        }

        redo?.let {
            val button = AnnotationToolButton(iconImage(ImageResources.icAnnotationsRedo))
            button.onClick {
                it()
            }
            items.add(button)
        }
    }

    private fun addClearButton(items: MutableList<Node>) {
        val button = AnnotationToolButton(iconImage(ImageResources.icAnnotationsClear))
        button.onClick {
            clear?.invoke()
        }
        items.add(button)
    }

    private fun addCloseButton(items: MutableList<Node>) {
        val button = AnnotationToolButton(iconImage(ImageResources.icAnnotationsClose))
        button.onClick {
            close()
        }
        items.add(button)
    }

    /**
     * The image is requested at 40 by 40 with preserveRatio true, so it fits inside that box
     * without distortion, and smoothing is on.
     */
    private fun iconImage(resource: String) = Image(resource, 40.0, 40.0, true, true)

}
