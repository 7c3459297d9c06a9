/*
 * Renders one sticky notification as a row with a preferred height of 72: rich text, then option
 * buttons, then a close button, right-aligned between horizontal insets of 18. setNotification
 * fills the row from a StickyNotification. It stores the notification's id in currentId so a
 * parent can match views to notifications. It rebuilds the text runs and option buttons, clearing
 * the previous ones first, and wires the close button to the given callback. Because of that
 * clearing, the same view can be filled again.
 */
package org.nortador.sharedui.fxviews.stickynotifs

import javafx.geometry.Pos
import javafx.scene.image.Image
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import javafx.scene.text.Text
import javafx.scene.text.TextFlow
import org.nortador.sharedui.fxviews.avatar.XioBarPane
import org.nortador.sharedui.fxviews.ftue.RoundedOutlineButton
import org.nortador.sharedui.fxviews.utils.requestFocusOnHover
import org.nortador.sharedui.fxviews.widget.ImageButton
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.toRichTextItems
import org.nortador.sharedui.viewmodels.RegularOption
import org.nortador.sharedui.viewmodels.StickyNotification
import org.nortador.sharedui.viewmodels.StickyNotificationOption

class StickyNotificationView : XioBarPane() {

    companion object {
        /**
         * These are assigned as node ids, not style classes, so stylesheets must match them with
         * id selectors.
         */
        private const val CSS_STYLE_LABEL_NOTIF = "transcript-text-notif"
        private const val CSS_STYLE_LABEL_NOTIF_BOLD = "transcript-text-notif-bold"
        private const val CSS_STYLE_LABEL_NOTIF_UNDERLINED = "transcript-text-notif-underlined"
    }

    private val mainContainer = HBox()
    /**
     * The close button is created on first access, which happens in init when it is added to
     * mainContainer. The 17-pixel icon keeps its ratio and is smoothed, inside a 48-pixel square
     * button.
     */
    private val closeButton: ImageButton by lazy {
        ImageButton(Image(ImageResources.icErrorClose, 17.0, 17.0, true, true)).apply {
            prefHeight = 48.0
            prefWidth = 48.0
            requestFocusOnHover()
        }
    }
    private val textFlow = TextFlow()
    private val optionsContainer = StickyNotificationOptions()

    /**
     * Holds the id of the notification last passed to setNotification, and stays null until then;
     * only this class can write it.
     */
    var currentId: String? = null
        private set

    init {
        setStateError()
        mainContainer.apply {
            alignment = Pos.CENTER_RIGHT
            spacing = 12.0
        }
        textFlow.maxHeight = 0.0
        // With CENTER_RIGHT alignment, this order puts the close button at the far right, and
        // spare width collects on the left.
        mainContainer.children.addAll(textFlow, optionsContainer, closeButton)
        AnchorPane.setTopAnchor(mainContainer, 0.0)
        AnchorPane.setBottomAnchor(mainContainer, 0.0)
        AnchorPane.setLeftAnchor(mainContainer, 18.0)
        AnchorPane.setRightAnchor(mainContainer, 18.0)
        children.addAll(mainContainer)
        // StickyNotificationViewPane.calculateHeight assumes this 72, so changing it requires
        // changing that pane's per-row figure too.
        prefHeight = 72.0
    }

    fun setNotification(notification: StickyNotification, onCloseClicked: (notification: StickyNotification) -> Unit) {
        currentId = notification.id
        // The text is split into runs, each carrying bold and underline flags. Each run becomes
        // its own Text node, so mixed formatting still wraps as one paragraph.
        val items = notification.notificationText.toRichTextItems().map {
            Text(it.text).apply {
                id = getStyleId(
                    it.isBold, it.isUnderlined
                )
            }
        }
        textFlow.children.clear()
        textFlow.children.addAll(items)
        optionsContainer.setButtons(notification.options)

        // The lambda captures this call's notification, so a close click reports the notification
        // passed in here.
        closeButton.onClick {
            onCloseClicked(notification)
        }
    }

    /**
     * Bold takes priority over underline: a run that is both bold and underlined gets only the
     * bold id, because a node holds one id.
     */
    private fun getStyleId(isBold: Boolean = false, isUnderlined: Boolean = false): String =
        when {
            isBold -> CSS_STYLE_LABEL_NOTIF_BOLD
            isUnderlined -> CSS_STYLE_LABEL_NOTIF_UNDERLINED
            else -> CSS_STYLE_LABEL_NOTIF
        }

    private class StickyNotificationOptions : HBox() {
        init {
            alignment = Pos.CENTER
            spacing = 12.0
        }

        /**
         * Replaces every button with one per option, in list order; an empty list leaves the row
         * with no buttons.
         */
        fun setButtons(options: List<StickyNotificationOption>) {
            children.clear()
            options.forEach {
                children.add(createButton(it))
            }
        }

        /**
         * As an expression, this when must cover every StickyNotificationOption subtype, so any
         * added subtype needs a branch here before the code compiles.
         */
        private fun createButton(option: StickyNotificationOption): RoundedOutlineButton = when (option) {
            is RegularOption -> {
                RoundedOutlineButton().apply {
                    prefHeight = 48.0
                    text = option.text
                    onClick {
                        option.onClick()
                    }
                }
            }
        }

    }
}
