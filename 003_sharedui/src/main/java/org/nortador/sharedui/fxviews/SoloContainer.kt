/*
 * Stacks five panes (avatar, sticky notifications, widgets, toolbar popup and class notes) in a
 * transparent AnchorPane, all pinned to its top-right corner, and spaces them vertically by
 * translating them rather than through layout. Each child reports its height through a callback
 * that replaces one field of the ContainerHeight snapshot. Each change to that snapshot animates
 * the avatar and sticky panes to offsets built from the heights above them, moves class notes and
 * the toolbar below the widget pane, and sets each of those four panes' enabled state from whether
 * its own height is above zero. Child resize requests, toolbar visibility changes and toolbar
 * state updates all go through makeResizeRequest, which reports the combined size to the owner on
 * the JavaFX thread.
 */
package org.nortador.sharedui.fxviews

import javafx.application.Platform
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Background
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.fxviews.anims.ContainerAnimation
import org.nortador.sharedui.fxviews.avatar.AvatarViewPane
import org.nortador.sharedui.fxviews.classnotes.ClassNotesViewPane
import org.nortador.sharedui.fxviews.models.WidgetState
import org.nortador.sharedui.fxviews.stickynotifs.StickyNotificationViewPane
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.sharedui.fxviews.widget.ToolbarPopupMenu
import org.nortador.sharedui.fxviews.widget.WidgetContainerPane
import org.nortador.sharedui.fxviews.widget.WidgetListener
import org.nortador.sharedui.viewmodels.StickyNotificationViewState
import org.nortador.sharedui.viewmodels.ToolbarViewState

internal class SoloContainer(
    localizationContextFlow: StateFlow<LocalizationContext>,
    viewModelScope: CoroutineScope,
    private val onResizeRequest: (calculatedWidth: Double, calculatedHeight: Double) -> Unit,
) : AnchorPane(), SoloMeasurable {
    /**
     * The child's own width and height arguments are ignored; the whole container is re-measured
     * instead, and its height callback updates only avatarContainerH.
     */
    private val avatarViewPane: AvatarViewPane = AvatarViewPane(
        onResizeRequest = { _, _ -> makeResizeRequest() }
    ) { h ->
        containerHeights = containerHeights.copy(avatarContainerH = h)
    }

    /**
     * Slides the avatar pane to the target offset passed to start in onContainerSizeChanged.
     */
    private val avatarContainerAnimation: ContainerAnimation = ContainerAnimation(avatarViewPane)

    private val widgetContainerPane: WidgetContainerPane = WidgetContainerPane(
        localizationContextFlow = localizationContextFlow,
        viewModelScope = viewModelScope,
        onResizeRequest = { _, _ -> makeResizeRequest() }
    ) { _, h ->
        containerHeights = containerHeights.copy(widgetContainerH = h)
    }

    private val stickyNotificationViewPane: StickyNotificationViewPane = StickyNotificationViewPane(
        onResizeRequest = { _, _ -> makeResizeRequest() },
        willContainerHeightChange = { h ->
            containerHeights = containerHeights.copy(stickyNotificationContainerH = h)
        }
    )
    private val stickyNotificationContainerAnimation: ContainerAnimation =
        ContainerAnimation(stickyNotificationViewPane)

    /**
     * Class notes have no animation; onContainerSizeChanged sets their translateY directly.
     */
    private val classNotesViewPane: ClassNotesViewPane = ClassNotesViewPane(
        onResizeRequest = { _, _ -> makeResizeRequest() },
        willContainerHeightChange = { h ->
            containerHeights = containerHeights.copy(classNotesContainerH = h)
        }
    )

    /**
     * The setter acts only when the data-class equality over all four heights differs, so a
     * repeated report with the same height does not restart the animations; until the first real
     * change no pane is disabled.
     */
    private var containerHeights = ContainerHeight(0.0, 0.0, 0.0, 0.0)
        set(value) {
            if (field != value) {
                field = value
                onContainerSizeChanged(containerHeights)
            }
        }

    private val toolbarPopupMenu = ToolbarPopupMenu()

    init {

        background = Background.EMPTY
        setTopAnchor(avatarViewPane, 0.0)
        setRightAnchor(avatarViewPane, 0.0)

        setTopAnchor(widgetContainerPane, 0.0)
        setRightAnchor(widgetContainerPane, 0.0)

        setTopAnchor(stickyNotificationViewPane, 0.0)
        setRightAnchor(stickyNotificationViewPane, 0.0)

        setTopAnchor(classNotesViewPane, 0.0)
        setRightAnchor(classNotesViewPane, 0.0)

        // Inset 16 from the corner, then pushed further down by the widget height through
        // translateY.
        setTopAnchor(toolbarPopupMenu, 16.0)
        setRightAnchor(toolbarPopupMenu, 16.0)
        toolbarPopupMenu.isVisible = false
        // Showing or hiding the menu asks the owner to re-measure the container.
        toolbarPopupMenu.visibleProperty().addListener { _, _, _ -> makeResizeRequest() }

        // Later children are drawn above earlier ones, so class notes lie on top and the avatar at
        // the bottom.
        children.addAll(
            avatarViewPane,
            stickyNotificationViewPane,
            widgetContainerPane,
            toolbarPopupMenu,
            classNotesViewPane
        )
    }

    /**
     * All panes share the right edge, so the widest child sets the width, e.g. widths 300, 320,
     * 200, 0, 0 give 320.
     */
    override val calculatedWidth: Double
        get() {
        return listOf(
            avatarViewPane.calculatedWidth,
            widgetContainerPane.calculatedWidth,
            toolbarPopupMenu.calculatedWidth,
            stickyNotificationViewPane.calculatedWidth,
            classNotesViewPane.calculatedWidth
        ).max()
    }

    /**
     * Avatar and toolbar share the slot below the widget pane, so only the taller counts: widget
     * 100, avatar 80, toolbar 120, sticky 40, notes 0 give 100 + 120 + 40 + 0 = 260.
     */
    override val calculatedHeight: Double
        get() {
        return widgetContainerPane.calculatedHeight +
            max(avatarViewPane.calculatedHeight, toolbarPopupMenu.calculatedHeight) +
            stickyNotificationViewPane.calculatedHeight +
            classNotesViewPane.calculatedHeight
    }

    fun changeState(avatarState: SoloAvatarStateData) {
        avatarViewPane.changeState(avatarState)
    }

    fun changeWidgetState(widgetState: WidgetState) {
        widgetContainerPane.setWidgetState(widgetState)
        // Changing visibility here also fires the visibility listener set in init, which requests
        // a resize.
        toolbarPopupMenu.isVisible = widgetState.isToolbarPopupVisible
    }

    fun setWidgetListener(widgetListener: WidgetListener) {
        widgetContainerPane.listener = widgetListener
        toolbarPopupMenu.listener = widgetListener
        avatarViewPane.listener = widgetListener
        stickyNotificationViewPane.listener = widgetListener
    }

    fun setToolbarState(toolbarViewState: ToolbarViewState) {
        toolbarPopupMenu.setMenuItems(toolbarViewState.menuItems)
        widgetContainerPane.setUserLoginStatus(
            toolbarViewState.isLoggedIn,
            toolbarViewState.isUserSubscriptionValid
        )
        // Menu items and login status can change child sizes, so the owner is asked to re-measure
        // here.
        makeResizeRequest()
    }

    fun setStickyNotificationState(
        stickyNotificationViewState: StickyNotificationViewState

    ) {
        stickyNotificationViewPane.setNotifications(stickyNotificationViewState)
    }

    fun setClassNotesState(isEnabled: Boolean, text: String) {
        classNotesViewPane.setState(isEnabled, text)
    }

    /**
     * The sizes are read when the posted task runs, not when it is requested, so each queued
     * request reports the latest measurements.
     */
    private fun makeResizeRequest() {
        Platform.runLater {
            onResizeRequest(calculatedWidth, calculatedHeight)
        }
    }

    /**
     * onContainerSizeChanged will be invoked when any child
     * container reports its size to this [SoloContainer].
     * Using this method avatar position is changed downward
     * if sticky notification is active.
     */
    private fun onContainerSizeChanged(heights: ContainerHeight) {
        // With widget 100 and sticky 40, the avatar animates to 140 and the sticky pane to 100;
        // the lambda requests a resize after the avatar animation.
        avatarContainerAnimation.start(heights.avatarPosition) {
            makeResizeRequest()
        }
        stickyNotificationContainerAnimation.start(heights.stickNotificationPosition)

        // translate classNotesContainer to below widgetContainer
        classNotesViewPane.translateY = heights.widgetContainerH

        // translate toolbar to below widgetContainer
        toolbarPopupMenu.translateY = heights.widgetContainerH

        enableDisableViews(heights)
    }

    /**
     * A pane reporting zero height is disabled; the toolbar popup is controlled only by its
     * visibility.
     */
    private fun enableDisableViews(heights: ContainerHeight) {
        widgetContainerPane.isDisable = !heights.isWidgetContainerEnabled
        avatarViewPane.isDisable = !heights.isAvatarContainerEnabled
        stickyNotificationViewPane.isDisable = !heights.isStickyNotificationContainerEnabled
        classNotesViewPane.isDisable = !heights.isClassNotesContainerEnabled
    }

    /**
     * Last reported height of each child; its equality decides whether containerHeights triggers a
     * relayout.
     */
    private data class ContainerHeight(
        val widgetContainerH: Double,
        val avatarContainerH: Double,
        val stickyNotificationContainerH: Double,
        val classNotesContainerH: Double,
    ) {
        /**
         * The avatar sits below both the widget pane and the sticky notifications.
         */
        val avatarPosition: Double
            get() = widgetContainerH + stickyNotificationContainerH

        val stickNotificationPosition: Double
            get() = widgetContainerH
        val isAvatarContainerEnabled: Boolean
            get() = avatarContainerH > 0.0
        val isWidgetContainerEnabled: Boolean
            get() = widgetContainerH > 0.0
        val isStickyNotificationContainerEnabled: Boolean
            get() = stickyNotificationContainerH > 0.0
        val isClassNotesContainerEnabled: Boolean
            get() = classNotesContainerH > 0.0
    }
}
