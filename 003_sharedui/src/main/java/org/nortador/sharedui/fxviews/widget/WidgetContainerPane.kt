/*
 * Hosts a toolbar on a transparent anchor pane and reports size changes to its owner through two
 * callbacks. setWidgetState starts the show/hide animation only when toolbar visibility flips,
 * then reports a target size through onContainerSizeChange. The animation's callback and every
 * toolbar width change report the measured size through onResizeRequest instead. A listener
 * assigned here is also passed on to the toolbar.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.scene.Node
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Background

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.fxviews.anims.WidgetShowHideAnimation
import org.nortador.sharedui.fxviews.models.WidgetState
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.sharedui.fxviews.utils.calculateHeight
import org.nortador.sharedui.fxviews.utils.calculateWidth

/**
 * A widget that displays the widget buttons and creates the container for the widget
 */
class WidgetContainerPane(
    localizationContextFlow: StateFlow<LocalizationContext>,
    viewModelScope: CoroutineScope,
    private val onResizeRequest: (widgetWidth: Double, widgetHeight: Double) -> Unit,
    private val onContainerSizeChange: (widgetWidth: Double, widgetHeight: Double) -> Unit
) : AnchorPane(), SoloMeasurable {
    var listener: WidgetListener? = null
        set(value) {
            field = value
            // Forwarding keeps the toolbar's events going to the same listener this pane holds.
            options.listener = value
        }

    private val options = ToolbarPane(localizationContextFlow, viewModelScope)
    private val optionAnimation = WidgetShowHideAnimation(options) {
        onRecalculateSize()
    }

    init {
        background = Background.EMPTY

        // The toolbar starts hidden, which matches lastState starting as not visible.
        options.isVisible = false
        setAnchors(options)

        options.widthProperty().addListener { _, _, _ ->
            onRecalculateSize()
        }

        children.add(options)
    }

    override val calculatedWidth: Double
        get() {
        val w = options.calculateWidth()
        // A zero toolbar width means nothing to show, so no padding is added; otherwise a width of
        // 200 gives 216.
        if (w == 0.0) {
            return 0.0 // No widget, no size
        }
        return w + 8.0 + 8.0 // with padding
    }

    override val calculatedHeight: Double
        get() {
        // Padding of 16 is added only when the toolbar has height, so 60 gives 76 and 0 stays 0.
        val componentCount = if (options.calculateHeight() > 0.0) 1 else 0
        return options.calculateHeight() + componentCount * (8.0 + 8.0)
    }

    private fun setAnchors(node: Node) {
        setTopAnchor(node, 0.0)
        // The right anchor of 16 matches the padding counted in calculatedWidth.
        setRightAnchor(node, 8.0 + 8.0)
    }

    private var lastState = WidgetState(false)

    fun setWidgetState(widgetState: WidgetState) {
        // ** Animation
        val isNeedToResize = lastState.isToolbarVisible != widgetState.isToolbarVisible
        if (lastState.isToolbarVisible != widgetState.isToolbarVisible) {
            optionAnimation.start(widgetState.isToolbarVisible)
        }

        lastState = widgetState

        // ** Resize logic
        if (isNeedToResize) {
            onContentSizeChanged(widgetState)
        }
    }

    private fun onRecalculateSize() {
        onResizeRequest(calculatedWidth, calculatedHeight)
    }

    /**
     * Calculates the size based on options state
     */
    private fun onContentSizeChanged(widgetState: WidgetState) {
        onContainerSizeChange(
            calculatedWidth,
            calculateHeightFromState(widgetState)
        )
    }

    /**
     * Determines the full height based on toolbar visibility
     */
    private fun calculateHeightFromState(widgetState: WidgetState): Double {
        // Height comes from the requested state, not from measurement: visible gives 88 and hidden
        // gives 0, while width is still measured.
        val componentCount = if (widgetState.isToolbarVisible) 1 else 0
        return componentCount * 88.0
    }

    /**
     * Passes the user's login and subscription status to the toolbar
     */
    fun setUserLoginStatus(isLoggedIn: Boolean, isUserSubscriptionValid: Boolean) {
        options.setUserLoginStatus(isLoggedIn, isUserSubscriptionValid)
    }
}
