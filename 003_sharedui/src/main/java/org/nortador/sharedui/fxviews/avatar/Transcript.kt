/*
 * Shows a transcript in a bar, either as styled rich text or as one plain line. setText turns the
 * string into styled Text runs in a TextFlow, and also puts the raw string in a Label. The two
 * nodes sit on top of each other, and setSingleLine picks which one is visible and sized. The
 * right-aligned HBox holds that stack plus, when requested, an icon at the front, option buttons
 * and a close button. Text style ids come from the inherited currentState when setText runs, so a
 * state setter should be called before setText.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.text.Text
import javafx.scene.text.TextFlow
import org.nortador.sharedui.avatarmanager.statedata.IconType
import org.nortador.sharedui.avatarmanager.statedata.NortadorOption
import org.nortador.sharedui.fxviews.utils.requestFocusOnHover
import org.nortador.sharedui.fxviews.widget.ImageButton
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.toRichTextItems

/**
 * Bar showing a transcript either as styled multi-line rich text or as a single-line label,
 * with an optional icon, option buttons and a close button.
 */
open class Transcript : XioBarPane() {

    // region properties
    companion object {
        /**
         * These are set as node ids on each Text run, not as style classes. The NOTIF ids are used
         * in the ERROR state and the others in DEFAULT and DISAMBIGUATION.
         */
        private const val CSS_STYLE_LABEL_DEFAULT = "transcript-text"
        private const val CSS_STYLE_LABEL_DEFAULT_BOLD = "transcript-text-bold"
        private const val CSS_STYLE_LABEL_DEFAULT_UNDERLINED = "transcript-text-underlined"
        private const val CSS_STYLE_LABEL_NOTIF = "transcript-text-notif"
        private const val CSS_STYLE_LABEL_NOTIF_BOLD = "transcript-text-notif-bold"
        private const val CSS_STYLE_LABEL_NOTIF_UNDERLINED = "transcript-text-notif-underlined"
    }

    private val container = HBox()
    private val textFlow = TextFlow()
    private val label = Label()
    private val transcriptIcon = TranscriptIcon()
    private val optionButtonContainer =
        NortadorOptionContainer()
    /**
     * Built only on the first setCloseButton call. It gives a 48x48 hit area around a 17px image.
     */
    private val closeButton: ImageButton by lazy {
        ImageButton(icon = Image(ImageResources.icErrorClose, 17.0, 17.0, true, true)).apply {
            prefHeight = 48.0
            prefWidth = 48.0

            requestFocusOnHover()
        }
    }
    // endregion

    // region lifecycle
    init {
        container.alignment = Pos.CENTER_RIGHT
        container.spacing = 12.0

        // Adding Text items and labels
        textFlow.maxHeight = 0.0
        // The label starts hidden and collapsed to zero size, so multi-line mode is the default.
        label.setWrapText(false)
        label.isVisible = false
        label.maxHeight = 0.0
        label.maxWidth = 0.0
        // Both views share one StackPane, so switching modes never changes the order of the
        // container's children.
        container.children += StackPane(textFlow, label)

        // Setting BOX
        AnchorPane.setTopAnchor(container, 0.0)
        AnchorPane.setBottomAnchor(container, 0.0)
        AnchorPane.setLeftAnchor(container, 18.0)
        // Space on the right to fit the XioBall
        AnchorPane.setRightAnchor(container, 72.0)
        children += container

        // Setting main banner
        prefHeight = 72.0
    }

    /**
     * Subclasses call this to shrink the right gap from 72 to 18 and then ask for a new layout
     * right away.
     */
    protected fun removeAvatarPadding() {
        AnchorPane.setRightAnchor(container, 18.0)

        requestLayout()
    }
// endregion

    // region setters
    fun setText(text: String) {
        // Each run gets an id based on the current state. When a run is both bold and underlined,
        // the bold id wins.
        val items = text.toRichTextItems().map {
            Text(it.text).apply {
                id = getStyleId(it.isBold, it.isUnderlined)
            }
        }
        // The old runs are cleared first, so each call replaces the text instead of appending to
        // it.
        textFlow.children.clear()
        textFlow.children.addAll(items)

        // The label gets the whole input string, so single-line mode shows the same text with one
        // style.
        label.text = text
    }

    fun setSingleLine(isSingleLine: Boolean) {
        if (isSingleLine) {
            textFlow.isVisible = false
            label.isVisible = true
            // Region.USE_COMPUTED_SIZE lets the label size to its text again; 0.0 collapses it in
            // multi-line mode.
            label.maxWidth = Region.USE_COMPUTED_SIZE
            label.maxHeight = Region.USE_COMPUTED_SIZE
        } else {
            // Setting the label's max size back to zero stops the hidden label from affecting the
            // stack's size.
            textFlow.isVisible = true
            label.isVisible = false
            label.maxWidth = 0.0
            label.maxHeight = 0.0
        }
    }

    /**
     * setButtons runs even for an empty list, and then the container is taken out. The contains
     * check stops a second add, because JavaFX rejects duplicate children. The buttons are
     * appended at the end, so if the close button is already there, the options go after it.
     */
    fun setOptions(options: List<NortadorOption>) {
        optionButtonContainer.setButtons(options)
        when {
            options.isEmpty() -> {
                container.children -= optionButtonContainer
            }
            !container.children.contains(optionButtonContainer) -> {
                container.children += optionButtonContainer
            }
        }

        // The parent is asked to lay out again because adding or removing children can change this
        // bar's preferred width.
        requestParentLayout()
    }

    fun setCloseButton(onClick : () -> Unit) {
        // Removing and then re-adding moves the close button to the last position. It also avoids
        // adding the same child twice.
        container.children -= closeButton
        container.children += closeButton

        closeButton.onClick { onClick() }

        requestParentLayout()
    }

    /**
     * A null icon type removes the icon. Otherwise the image is updated, and the icon is inserted
     * at index 0 only once, which keeps it leftmost.
     */
    fun setIcon(iconType: IconType?) {
        iconType?.let {
            transcriptIcon.setType(iconType)
            if (!container.children.contains(transcriptIcon)) {
                container.children.add(0, transcriptIcon)
            }
        } ?: container.children.remove(transcriptIcon)

        requestParentLayout()
    }

    // endregion

    // region helpers
    private fun getStyleId(isBold: Boolean = false, isUnderlined: Boolean = false) = when (currentState) {
        State.DEFAULT, State.DISAMBIGUATION -> when {
            isBold -> CSS_STYLE_LABEL_DEFAULT_BOLD
            isUnderlined -> CSS_STYLE_LABEL_DEFAULT_UNDERLINED
            else -> CSS_STYLE_LABEL_DEFAULT
        }
        State.ERROR -> when {
            isBold -> CSS_STYLE_LABEL_NOTIF_BOLD
            isUnderlined -> CSS_STYLE_LABEL_NOTIF_UNDERLINED
            else -> CSS_STYLE_LABEL_NOTIF
        }
    }

    /**
     * This only changes the anchor. Unlike removeAvatarPadding, it makes no explicit layout
     * request.
     */
    fun setRightSpacing(isSpacedForBall: Boolean) {
        if (isSpacedForBall) {
            // Space on the right to fit the XioBall
            AnchorPane.setRightAnchor(container, 72.0)
        } else {
            AnchorPane.setRightAnchor(container, 18.0)
        }
    }
    // endregion
}
