/*
 * Shows class notes in one of two anchored layouts and reports its size to the host through two
 * callbacks. setState picks the layout: blank text shows only a ball pinned 16 from the top-right
 * corner, non-blank text shows an HBox of a ringless ball and a wrapping label, and disabled shows
 * neither. setViewState then stores the new state before calling the callbacks, because both size
 * getters read viewState. The label's height listener reports again whenever wrapping changes the
 * label's height.
 */
package org.nortador.sharedui.fxviews.classnotes

import javafx.geometry.Insets
import javafx.scene.control.Label
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.sharedui.fxviews.utils.calculateHeight

class ClassNotesViewPane(
    private val onResizeRequest: (Double, Double) -> Unit,
    private val willContainerHeightChange: (Double) -> Unit
) : AnchorPane(), SoloMeasurable {
    private val classNoteBall = ClassNotesBall()
    private val hbox = HBox()
    /**
     * Shared by the label's min and max width, so the label wraps rather than widens; this is why
     * the text layout's width is a constant.
     */
    private val labelFixedWidth = 368.0
    val label = Label().apply {
        this.maxWidth = labelFixedWidth
        this.minWidth = labelFixedWidth
        this.prefWidth(labelFixedWidth)
        this.padding = Insets(8.0, 16.0, 8.0, 16.0)
        this.isWrapText = true
    }

    /**
     * Starts disabled, so both size getters return 0 until setState is first called.
     */
    private var viewState = ClassNotesViewState(isEnabled = false, text = "")

    private fun setViewState(value: ClassNotesViewState) {
        viewState = value

        // The width is taken from the getter and the height is computed again for the second
        // callback; both reflect the state just stored.
        onResizeRequest(calculatedWidth, calculatedHeight)
        willContainerHeightChange(calculateHeight())
    }

    init {
        hbox.styleClass.add("class-notes-pane")
        label.styleClass.add("class-notes-label-wrap")

        // A second ball is needed because a JavaFX node can have only one parent; classNoteBall
        // keeps its ring for the blank-text layout.
        val ball = ClassNotesBall().apply {
            isRingVisible = false
        }

        hbox.children.add(ball)
        HBox.setMargin(label, Insets(12.0, 12.0, 12.0, 0.0))
        // Replaces the padding set when the label was built, so 16 vertical and 8 horizontal
        // apply.
        label.padding = Insets(16.0, 8.0, 16.0, 8.0)
        hbox.children.add(label)

        // Wrapped text changes the label height, so the container has to be re-measured
        label.heightProperty().addListener { _, _, _ ->
            willContainerHeightChange(calculateHeight())
            onResizeRequest(calculatedWidth, calculateHeight())
        }
    }

    override val calculatedWidth: Double
        get() = calculateWidth()
    override val calculatedHeight: Double
        get() = calculateHeight()

    fun setState(isEnabled: Boolean, text: String) {
        if (isEnabled) {
            label.text = text

            // isBlank is also true for whitespace-only text, which therefore gets the compact ball
            // layout.
            when (text.isBlank()) {
                true -> {
                    setTopAnchor(classNoteBall, 16.0)
                    setRightAnchor(classNoteBall, 16.0)
                    setRightAnchor(hbox, null)
                    setTopAnchor(hbox, null)
                    // remove does nothing when the node is absent, and the contains check prevents
                    // a duplicate-child error when the same layout is applied twice.
                    children.remove(hbox)

                    if (!children.contains(classNoteBall)) {
                        children.add(classNoteBall)
                    }
                }
                false -> {
                    setTopAnchor(classNoteBall, null)
                    setRightAnchor(classNoteBall, null)
                    setRightAnchor(hbox, 16.0)
                    // The HBox is pinned 104 from the top and 16 from the right edge.
                    setTopAnchor(hbox, 104.0)
                    children.remove(classNoteBall)

                    if (!children.contains(hbox)) {
                        children.add(hbox)
                    }
                }
            }
        } else {
            // The label keeps its old text, but with both views removed the sizes fall to 0
            // through the stored state.
            children.remove(classNoteBall)
            children.remove(hbox)
        }

        setViewState(ClassNotesViewState(isEnabled, text))
    }

    private fun calculateWidth(): Double =
        when {
            !viewState.isEnabled -> 0.0
            // Compact layout: 76 + 12 = 88 pixels.
            viewState.text.isBlank() -> 76 + 12.0
            else -> 476.0
        }

    private fun calculateHeight(): Double =
        when {
            !viewState.isEnabled -> 0.0
            viewState.text.isBlank() -> 76 + 12.0
            else -> hbox.calculateHeight() + 16.0
        }
}
