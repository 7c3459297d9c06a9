/*
 * Builds a 360 by 612 tutorial overlay: the tutorial page fills an inner container, a close icon
 * sits in its top-right corner, and the whole pane is clipped to a rounded outline. Clicks from
 * the page, the close popup, the disable panel and the escape key are forwarded to the optional
 * listener, and they are dropped while it is null. The close icon stacks the close popup over the
 * page. enableDisable lays a blocking panel over everything while disabled.
 */
package org.nortador.sharedui.fxviews.ftue

import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Background
import javafx.scene.paint.Color
import javafx.scene.shape.ArcTo
import javafx.scene.shape.HLineTo
import javafx.scene.shape.MoveTo
import javafx.scene.shape.Path
import javafx.scene.shape.Rectangle
import javafx.scene.shape.VLineTo

import mu.KotlinLogging

import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.toColor
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.onEscapeClick

val logger = KotlinLogging.logger { }
class FtueContainerPane: AnchorPane() {

    var listener: FTUEListener? = null

    private val ftueTutorialContainer = AnchorPane()
    private val ftueTutorialPage: FtueTutorialPage
    private val ftueClosePopup: FtueClosePopup

    private val closeView: ImageView
    /**
     * Loaded at 48 by 48 with the ratio kept, so a non-square asset ends up smaller on one side;
     * the view below copies this loaded size as its fit size.
     */
    private val closeIcon = Image(ImageResources.icFtueClose, 48.0, 48.0, true, true)
    private val disablePanel: Rectangle

    init {
        closeView = ImageView(closeIcon).apply {
            fitHeight = closeIcon.height
            fitWidth = closeIcon.width
            isPreserveRatio = true
            isCache = true
            isPickOnBounds = true
        }

        // The popup's two choices only notify the listener and leave the popup shown, while an
        // outside click closes it here without notifying anyone.
        ftueClosePopup = FtueClosePopup(
            onNotShowAgainClicked = { listener?.doneNotShowAgain(false) },
            onRemindMeLaterClicked = { listener?.doneRemindMeLater() },
            onOutsideClicked = { dismissPopup() }
        )

        ftueTutorialPage = FtueTutorialPage(
            onPageChange = { listener?.pageChange(it) },
            onDoneClicked = { listener?.doneNotShowAgain(true) }
        )

        // Added to this pane after the container, so while present it lies on top and takes clicks
        // over the whole 360 by 612 area.
        disablePanel = Rectangle().apply {
            fill = "#001234a4".toColor()
            width = 360.0
            height = 612.0
            onClick {
                listener?.enableFtueClicked()
            }
        }

        background = Background.EMPTY
        ftueTutorialContainer.apply {
            prefHeight = 612.0
            prefWidth = 360.0
            styleClass.add("ftue-pane")
        }

        AnchorPane.setTopAnchor(closeView, 0.0)
        AnchorPane.setRightAnchor(closeView, 0.0)

        AnchorPane.setTopAnchor(ftueTutorialPage, 0.0)
        AnchorPane.setRightAnchor(ftueTutorialPage, 0.0)
        AnchorPane.setBottomAnchor(ftueTutorialPage, 0.0)
        AnchorPane.setLeftAnchor(ftueTutorialPage, 0.0)

        AnchorPane.setTopAnchor(ftueClosePopup, 0.0)
        AnchorPane.setRightAnchor(ftueClosePopup, 0.0)
        AnchorPane.setBottomAnchor(ftueClosePopup, 0.0)
        AnchorPane.setLeftAnchor(ftueClosePopup, 0.0)

        ftueTutorialContainer.children.addAll(ftueTutorialPage, closeView)

        children.add(ftueTutorialContainer)
        clip = getClipShape()
        closeView.onClick { showClosePopup() }
        onEscapeClick {
            listener?.backButtonClicked()
        }
    }

    // Outline of the pane with rounded corners, used as its clip
    private fun getClipShape(): Path {
        return Path(
            MoveTo(0.0, 48.0),
            ArcTo(48.0, 48.0, 0.0, 48.0, 0.0, false, true),
            HLineTo(344.0),
            ArcTo(16.0, 16.0, 0.0, 360.0, 16.0, false, true),
            VLineTo(564.0),
            ArcTo(48.0, 48.0, 0.0, 312.0, 612.0, false, true),
            HLineTo(48.0),
            ArcTo(48.0, 48.0, 0.0, 0.0, 564.0, false, true),
            VLineTo(48.0)
        ).apply {
            fill = Color.WHITE
        }
    }

    internal fun showClosePopup() {
        // Removing first and then re-adding puts the popup last among the container's children, so
        // it draws above the page and the close icon.
        dismissPopup()
        if(ftueClosePopup.parent == null) ftueTutorialContainer.children.add(ftueClosePopup)
    }

    private fun dismissPopup() {
        ftueTutorialContainer.children.remove(ftueClosePopup)
    }

    fun enableDisable(isEnabled: Boolean) {
        logger.debug { "ftueEnableDisable: $isEnabled" }
        // Both branches check membership, so repeated calls with the same flag do nothing and the
        // panel is never added twice, which JavaFX would reject.
        if (isEnabled && children.contains(disablePanel)) {
            logger.debug { "removingFtueDisablePanel" }
            children.remove(disablePanel)
            // Gives keyboard focus back to this pane, which carries the escape handler set up in
            // init.
            requestFocus()
        } else if (!isEnabled && !children.contains(disablePanel)) {
            logger.debug { "addingFtueDisablePanel" }
            children.add(disablePanel)
        }
    }
}
