/*
 * A focusable toolbar tile that stacks a 40x40 icon holder over a caption that starts hidden. The
 * focus and press listeners both call setImageBackground, so the icon's round highlight follows
 * whichever state changed last. A coroutine on the JavaFX dispatcher collects focusFlow; two
 * seconds after it emits true, it lifts the icon 12 pixels and shows the label. When it emits
 * false, the icon drops back and the label hides right away. setText re-runs setLabelInsets so the
 * caption's bottom margin tracks its line count.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.application.Platform
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.StackPane
import javafx.scene.text.TextAlignment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

import org.nortador.sharedui.fxviews.utils.requestFocusOnHover
import org.nortador.sharedui.res.Colors
import org.nortador.sharedui.utils.focusFlow

class ToolbarButton(icon: Image, text: String) : StackPane() {
    private val iconView = ImageView(icon).apply {
        fitHeight = icon.height
        fitWidth = icon.width
        isPreserveRatio = true
        isCache = true
    }

    internal val imageStack = StackPane().apply {
        prefHeight = 40.0
        maxHeight = 40.0
        prefWidth = 40.0
        maxWidth = 40.0

        setAlignment(iconView, Pos.CENTER)
        children.add(iconView)
    }

    internal val label = Label(text).apply {
        // The style is picked once, here: "Help" gets toolbar-label and "Remote Buzz" gets
        // toolbar-label-wrap; setText does not revisit this choice.
        if (text.split(" ").size == 1)
            styleClass.add("toolbar-label")
        else
            styleClass.add("toolbar-label-wrap")

        // Stays hidden until the focus coroutine reveals it.
        isVisible = false
        textAlignment = TextAlignment.CENTER
    }

    init {
        children.addAll(imageStack, label)
        prefHeight = 64.0
        prefWidth = 72.0
        isFocusTraversable = true
        styleClass.add("toolbar-button")

        setAlignment(label, Pos.BOTTOM_CENTER)

        setLabelInsets()

        focusedProperty().addListener { _, _, isFocused ->
            setImageBackground(isFocused, isPressed)
        }

        // Once focus has been held for two seconds, lift the icon and show the label
        CoroutineScope(Dispatchers.JavaFx).launch {
            // collectLatest cancels the running block when a new value arrives, so a false during
            // the 2000 ms delay drops the pending reveal.
            this@ToolbarButton.focusFlow.collectLatest { appear ->
                if (appear) delay(2000)
                Platform.runLater {
                    imageStack.translateY = if (!appear) 0.0 else -12.0
                    label.isVisible = appear
                }
            }
        }

        pressedProperty().addListener { _, _, isPressed ->
            setImageBackground(isFocused, isPressed)
        }

        requestFocusOnHover()
    }

    private fun setImageBackground(isFocused: Boolean, isPressed: Boolean) {
        // Pressed is checked before focused, so a press shows white60 even on a focused button;
        // radius 50 on the 40x40 holder draws a circle.
        imageStack.background = if (isPressed) Background(BackgroundFill(Colors.white60Color, CornerRadii(50.0), Insets(0.0)))
        else if (isFocused) Background(BackgroundFill(Colors.white20Color, CornerRadii(50.0), Insets(0.0)))
        else Background.EMPTY
    }

    fun setImageResource(toolbarIcon: Image) {
        iconView.image = toolbarIcon
    }

    fun getImageResource() = iconView.image

    fun setText(text: String) {
        label.text = text
        setLabelInsets()
    }

    private fun setLabelInsets() {
        // A multi-line caption gets a 2-pixel bottom margin, a single line gets 8.
        setMargin(label, Insets(0.0, 0.0, if (isBigLabel()) 2.0 else 8.0, 0.0))
    }

    private fun isBigLabel(): Boolean {
        // Only explicit newlines count: "Remote\nBuzz" splits into 2 parts and counts as big,
        // while a long text that merely wraps does not.
        return label.text.split("\n").size > 1
    }
}
