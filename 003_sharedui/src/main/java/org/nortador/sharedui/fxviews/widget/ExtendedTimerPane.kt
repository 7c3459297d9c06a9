/*
 * Displays one timer as a draggable bar pane that switches between an expanded layout (tag header,
 * large time with progress bar, four labelled buttons) and a compact single-row layout (tag, time,
 * four icon buttons). All layout nodes are built once in field initializers and wired together in
 * init; after that, setTimerState is the only entry point and pushes each new ExtendedTimer
 * snapshot into both layouts. Every button forwards its click to the TimerListener. A coroutine on
 * the given scope re-applies button texts from Strings whenever the localization flow emits,
 * reading currentExtendedTimer to choose the play/pause wording.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.fxviews.avatar.DraggableXioBarPane
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.onClick
import org.nortador.timers.domain.ExtendedTimer
import org.nortador.timers.domain.ExtendedTimer.State
import org.nortador.timers.domain.ExtendedTimer.State.Paused
import org.nortador.timers.domain.ExtendedTimer.Style
import org.nortador.timers.domain.ExtendedTimer.Style.Bathroom
import org.nortador.timers.domain.ExtendedTimer.Style.Focus
import org.nortador.timers.domain.ExtendedTimer.Style.Snack
import org.nortador.timers.domain.ExtendedTimer.Visibility.Hidden
import org.nortador.timers.domain.ExtendedTimer.Visibility.Visible

class ExtendedTimerPane(
    private val timerListener: TimerListener,
    localizationContextFlow: StateFlow<LocalizationContext>,
    viewModelScope: CoroutineScope
) : DraggableXioBarPane(viewModelScope) {

    /**
     * Previous snapshot, null until the first setTimerState call; used to detect expanded-flag
     * changes and read by the localization collector to pick the play/pause text.
     */
    private var currentExtendedTimer: ExtendedTimer? = null

    private val expandedTag: Label = Label().apply {
        maxWidth = Double.MAX_VALUE
        styleClass.add("timer-tag-label")
    }

    private val compactTag: Label = Label().apply {
        maxWidth = Double.MAX_VALUE
        styleClass.add("timer-tag-label-compact")
    }

    private val remainingTime: Label = Label().apply {
        alignment = Pos.CENTER
        maxWidth = Double.MAX_VALUE
        styleClass.add("timer-time-text")
    }

    private val compactRemainingTime: Label = Label().apply {
        maxWidth = Double.MAX_VALUE
        styleClass.add("timer-time-text-compact")
    }

    private val remainingProgressBarTime: ProgressBar = ProgressBar().apply {
        maxWidth = Double.MAX_VALUE
        prefHeight = 24.0
    }

    private val headerBox: HBox = HBox().apply {
        // Hgrow is stored on the label itself, so it applies once init adds expandedTag to
        // headerBox and lets the tag take all spare header width.
        HBox.setHgrow(expandedTag, Priority.ALWAYS)
        alignment = Pos.CENTER_LEFT
        padding = Insets(16.0, 8.0, 0.0, 8.0)
    }

    private val timerBox: VBox = VBox(4.0).apply {
        alignment = Pos.CENTER_LEFT
        maxWidth = Double.MAX_VALUE
        HBox.setHgrow(remainingProgressBarTime, Priority.ALWAYS)
        HBox.setHgrow(remainingTime, Priority.ALWAYS)
        padding = Insets(0.0, 24.0, 0.0, 16.0)
    }

    private val actionsBox: HBox = HBox(8.0).apply {
        padding = Insets(8.0, 16.0, 8.0, 8.0)
    }

    private val compactActionBox: HBox = HBox(4.0).apply {
        alignment = Pos.CENTER_RIGHT
        padding = Insets(2.0, 2.0, 2.0, 2.0)
    }

    private val expandedBox: VBox = VBox().apply {
        VBox.setVgrow(headerBox, Priority.ALWAYS)
        VBox.setVgrow(timerBox, Priority.ALWAYS)
        VBox.setVgrow(actionsBox, Priority.NEVER)
        padding = Insets(0.0, 0.0, 0.0,8.0)
    }

    private val compactBox: HBox = HBox(16.0).apply {
        padding = Insets(0.0, 8.0, 0.0,16.0)
        alignment = Pos.CENTER_LEFT
    }

        /**
         * Positioned absolutely inside the anchor pane near its right edge (preferred width 514);
         * it is attached only by expand(), so the compact layout never shows it.
         */
        private val image: ImageView = ImageView().apply {
            layoutX = 450.0
            layoutY = 8.0
        }

    /**
     * All icons are decoded once here with preserveRatio and smooth scaling: 21x21 for button
     * icons, 36x36 for the style images swapped in by setTimerStyle.
     */
    private val iconPlay = Image(ImageResources.icTimerPlay, 21.0, 21.0, true, true)
    private val iconPause = Image(ImageResources.icTimerPause, 21.0, 21.0, true, true)
    private val iconHide = Image(ImageResources.icTimerHide, 21.0, 21.0, true, true)
    private val iconExpand = Image(ImageResources.icTimerExpand, 21.0, 21.0, true, true)
    private val iconCompact = Image(ImageResources.icTimerCompact, 21.0, 21.0, true, true)
    private val iconClose = Image(ImageResources.icTimerClose, 21.0, 21.0, true, true)
    private val iconSnack = Image(ImageResources.icTimerSnack, 36.0, 36.0, true, true)
    private val iconFocus = Image(ImageResources.icTimerFocus, 36.0, 36.0, true, true)
    private val iconBath = Image(ImageResources.icTimerBath, 36.0, 36.0, true, true)

    /**
     * Children of this HBox are indexed by position elsewhere: 0 is the Label and 1 is the
     * ImageView, the order set in buildExtendedTimerButton. The generic timer-button class is
     * swapped for the left-edge variant.
     */
    private val playPauseButton = buildExtendedTimerButton(
        Strings.TIMER_PAUSE,
        iconPause,
        timerListener::onTimerPlayPauseClicked
    ).apply {
        styleClass.add("timer-button-left")
        styleClass.remove("timer-button")
    }

    private val hideButton = buildExtendedTimerButton(
        Strings.TIMER_HIDE,
        iconHide,
        timerListener::onTimerHideClicked,
    )

    /**
     * Uses a safe cast on child 0, so a different child order would silently skip the extra
     * compact label style.
     */
    private val compactButton = buildExtendedTimerButton(
        Strings.TIMER_COMPACT,
        iconCompact,
        timerListener::onTimerCompactClicked
    ).also {
        (it.children[0] as? Label)?.let { compactButtonLabel ->
            compactButtonLabel.styleClass.add("timer-button-label-compact")
        }
    }

    private val closeButton = buildExtendedTimerButton(
        Strings.TIMER_CANCEL,
        iconClose,
        timerListener::onTimerCloseClicked
    ).apply {
        styleClass.add("timer-button-right")
        styleClass.remove("timer-button")
    }

    /**
     * Compact buttons hold a single ImageView at index 0, which setPLayPauseIcon replaces on state
     * changes.
     */
    private val playPauseCompactButton = buildCompactExtendedTimerButton(
        iconPause,
        timerListener::onTimerPlayPauseClicked
    )

    private val hideCompactButton = buildCompactExtendedTimerButton(
        iconHide,
        timerListener::onTimerHideClicked
    )

    private val expandCompactButton = buildCompactExtendedTimerButton(
        iconExpand,
        timerListener::onTimerExpandClicked
    )

    private val closeCompactButton = buildCompactExtendedTimerButton(
        iconClose,
        timerListener::onTimerCloseClicked
    )

    /**
     * Preferred sizes match the expanded layout, but no layout box is attached yet; the first
     * setTimerState call adds one.
     */
    init {
        prefHeight = 224.0
        prefWidth = 514.0

        compactActionBox.children.addAll(playPauseCompactButton, hideCompactButton, expandCompactButton, closeCompactButton)

        compactBox.children.addAll(compactTag, compactRemainingTime, compactActionBox)
        HBox.setHgrow(compactActionBox, Priority.NEVER)
        HBox.setHgrow(compactRemainingTime, Priority.ALWAYS)
        // Anchoring all four sides at 0 stretches the box to fill the pane, so either layout
        // resizes with it.
        AnchorPane.setLeftAnchor(compactBox, 0.0)
        AnchorPane.setRightAnchor(compactBox, 0.0)
        AnchorPane.setTopAnchor(compactBox, 0.0)
        AnchorPane.setBottomAnchor(compactBox, 0.0)


        headerBox.children.addAll(expandedTag)
        actionsBox.children.addAll(playPauseButton, hideButton, compactButton, closeButton)
        timerBox.children.addAll(remainingTime, remainingProgressBarTime)
        expandedBox.children.addAll(headerBox, timerBox, actionsBox)
        AnchorPane.setLeftAnchor(expandedBox, 0.0)
        AnchorPane.setRightAnchor(expandedBox, 0.0)
        AnchorPane.setTopAnchor(expandedBox, 0.0)
        AnchorPane.setBottomAnchor(expandedBox, 0.0)


        // collectLatest restarts on each emission and rewrites the label texts from Strings. The
        // play/pause text is Resume only when the stored snapshot is Paused, and Pause in every
        // other case.
        viewModelScope.launch {
            localizationContextFlow.collectLatest {
                val playPauseButtonText = if (currentExtendedTimer?.state == Paused) {
                    Strings.TIMER_RESUME
                } else {
                    Strings.TIMER_PAUSE
                }
                (playPauseButton.children[0] as? Label)?.text = playPauseButtonText
                (hideButton.children[0] as? Label)?.text = Strings.TIMER_HIDE
                (closeButton.children[0] as? Label)?.text = Strings.TIMER_CANCEL
            }
        }
    }

    /**
     * Applies a new timer snapshot to the pane. The layout is switched only when the expanded flag
     * changes from the previous snapshot. The very first snapshot attaches the layout that matches
     * its expanded flag.
     */
    fun setTimerState(extendedTimer: ExtendedTimer, hide: () -> Unit, show: () -> Unit) {
        // Compacts when the new snapshot is collapsed and the previous one was expanded or absent.
        // Example: first call with expanded=false gives null != false, which is true, so compact()
        // runs; a previous false gives false != false, so nothing changes.
        if (!extendedTimer.expanded && currentExtendedTimer?.expanded != false) {
            compact()
        }
        // let returns Unit for a non-null previous snapshot, so the elvis branch runs only on the
        // first call; otherwise expand() runs only when the previous snapshot was collapsed.
        if (extendedTimer.expanded) {
            currentExtendedTimer?.let {
                if (!it.expanded) {
                    expand()
                }
            } ?: expand()

        }
        // Must be stored after the layout checks above, since they compare against the previous
        // snapshot.
        this.currentExtendedTimer = extendedTimer
        setTimerStyle(extendedTimer.style)
        setVisibility(extendedTimer.visibility, hide, show)
        setTag(extendedTimer.tag)
        setPLayPauseIcon(extendedTimer.state)
        setRemainingTime(
            extendedTimer.remaining,
            extendedTimer.remainingDuration,
            extendedTimer.initialDuration
        )
    }

    /**
     * Clearing children also detaches the style image. It calls the same listener method as the
     * compact button, so the listener hears layout switches caused by snapshots too, not only by
     * clicks.
     */
    private fun compact() {
        children.clear()
        children.add(compactBox)
        prefHeight = 64.0
        timerListener.onTimerCompactClicked()
    }

    /**
     * The style image is re-added after expandedBox so it is drawn on top of the expanded content.
     */
    private fun expand() {
        children.clear()
        children.addAll(expandedBox, image)
        prefHeight = 224.0
        timerListener.onTimerExpandClicked()
    }

    /**
     * Both labels are kept in sync so that whichever layout is attached later already shows the
     * current tag.
     */
    private fun setTag(tag: String) {
        expandedTag.text = tag
        compactTag.text = tag
    }

    /**
     * Updates the expanded button's icon and text and the compact button's icon, relying on the
     * child indices set by the two button builders.
     */
    private fun setPLayPauseIcon(state: State) {
        (playPauseButton.children[1] as? ImageView)?.image = getPlayPauseIcon(state)
        (playPauseButton.children[0] as? Label)?.text = getPlayPauseText(state)

        (playPauseCompactButton.children[0] as? ImageView)?.image = getPlayPauseIcon(state)
    }

    private fun setRemainingTime(
        remainingText: String,
        remainingDuration: Duration,
        initialDuration: Duration
    ) {
        remainingTime.text = remainingText
        compactRemainingTime.text = remainingText
        // ProgressBar treats negative values as indeterminate, so expired or negative remaining
        // time is pinned to 0. Example: 30 s remaining of 120 s initial gives 30000 / 120000 =
        // 0.25.
        val progress = if (remainingDuration.inWholeMilliseconds <= 0) {
            0.0
        } else {
            remainingDuration.inWholeMilliseconds.toDouble() / initialDuration.inWholeMilliseconds
        }
        remainingProgressBarTime.progress = progress
    }

    private fun setVisibility(
        visibility: ExtendedTimer.Visibility,
        hide: () -> Unit,
        show: () -> Unit
    ) {
        // Invoked for every snapshot, not only when visibility changes, so the callbacks may run
        // repeatedly with the same value.
        when (visibility) {
            Hidden -> hide()
            Visible -> show()
        }
    }

    /**
     * Each call removes the style class added earlier before adding the current one. The default
     * branch clears the style image.
     */
    private fun setTimerStyle(style: Style) {
        // Removing all four classes first leaves exactly one style class on the pane, whatever the
        // previous style was.
        styleClass.removeAll("timer-bathroom", "timer-focus", "timer-snack", "timer-default")
        when (style) {
            Bathroom -> {
                styleClass.add("timer-bathroom")
                image.image = iconBath
            }

            Focus -> {
                styleClass.add("timer-focus")
                image.image = iconFocus
            }

            Snack -> {
                styleClass.add("timer-snack")
                image.image = iconSnack
            }

            else -> {
                styleClass.add("timer-default")
                image.image = null
            }
        }
    }

    /**
     * Paused gives Resume, Finished gives Restart, and any other state gives Pause.
     */
    private fun getPlayPauseText(state: State): String {
        return when (state) {
            is Paused -> Strings.TIMER_RESUME
            is State.Finished -> Strings.TIMER_RESTART
            else -> Strings.TIMER_PAUSE
        }
    }

    /**
     * Paused and Finished show the play icon; any other state shows pause.
     */
    private fun getPlayPauseIcon(state: State): Image {
        return when (state) {
            is Paused,
            is State.Finished -> iconPlay

            else -> iconPause
        }
    }

    /**
     * Builds a labelled button as an HBox with the label at index 0 and the icon at index 1;
     * callers rely on this order. The label grows to fill the width while the icon keeps its size,
     * and the timer-button class may be replaced by the caller.
     */
    private fun buildExtendedTimerButton(text: String, icon: Image, listener: () -> Unit): HBox {
        return HBox(12.0).apply {
            val timerLabel = Label(text).apply {
                styleClass.add("timer-button-label")
                maxWidth = Double.MAX_VALUE
            }
            val timerIcon = ImageView(icon).apply {
                // Caching the icon as a bitmap avoids re-rendering it on every layout pass.
                isCache = true
            }
            prefWidth = 130.0
            prefHeight = 60.0
            alignment = Pos.CENTER_RIGHT
            HBox.setHgrow(timerLabel, Priority.ALWAYS)
            HBox.setHgrow(timerIcon, Priority.NEVER)
            onClick { listener() }
            children.addAll(timerLabel, timerIcon)
            styleClass.add("timer-button")
        }
    }

    /**
     * Builds an icon-only 28x28 button whose single ImageView child sits at index 0.
     */
    private fun buildCompactExtendedTimerButton(icon: Image, listener: () -> Unit): HBox {
        return HBox(8.0).apply {
            val timerIcon = ImageView(icon)
            alignment = Pos.CENTER
            prefWidth = 28.0
            prefHeight = 28.0
            onClick { listener() }
            children.add(timerIcon)
            styleClass.add("timer-button-compact")
        }
    }
}
