/*
 * Builds a 72-pixel-high toolbar of six icon buttons in a horizontal row and forwards each button
 * click, plus an Escape press on the bar, to an optional ToolbarListener. The constructor starts a
 * coroutine in the supplied scope that pushes the hint strings to every button each time the
 * localization flow emits. Callers assign listener after construction and call setUserLoginStatus
 * to show or collapse the buttons that need a logged-in user with a valid subscription.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.geometry.Pos
import javafx.scene.image.Image
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.fxviews.avatar.XioBarPane
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.onEscapeClick

class ToolbarPane(
    localizationContextFlow: StateFlow<LocalizationContext>,
    viewModelScope: CoroutineScope,
) : XioBarPane() {
    /**
     * Stays null until a caller assigns it; every handler uses a safe call, so clicks before
     * assignment are silently dropped.
     */
    var listener: ToolbarListener? = null
    /**
     * Each icon is loaded once at 28 by 28, with aspect ratio preserved and smooth filtering, per
     * the Image constructor arguments.
     */
    private val iconChat = Image(ImageResources.icChat, 28.0, 28.0, true, true)
    private val icExplore = Image(ImageResources.icExplore, 28.0, 28.0, true, true)
    private val iconHelp = Image(ImageResources.icHelp, 28.0, 28.0, true, true)
    private val iconRemote = Image(ImageResources.icRemote, 28.0, 28.0, true, true)
    private val iconProfile = Image(ImageResources.icProfile, 28.0, 28.0, true, true)
    private val iconTeacherToolkit = Image(ImageResources.icTeacherToolkit, 28.0, 28.0, true, true)
    
    internal val iconChatButton = ToolbarButton(iconChat, Strings.TOOLBAR_ICON_HINT_CHAT_BUTTON).apply {
        alignment = Pos.CENTER
        onClick {
            listener?.onChatButtonClick()
        }
    }

    internal val iconHelpButton = ToolbarButton(iconHelp, Strings.TOOLBAR_ICON_HINT_HELP_BUTTON).apply {
        alignment = Pos.CENTER
        onClick {
            listener?.onHelpButtonClick()
        }
    }

    internal val icExploreButton = ToolbarButton(icExplore, Strings.TOOLBAR_ICON_HINT_EXPLORE_BUTTON).apply {
        alignment = Pos.CENTER
        onClick {
            listener?.onExploreButtonClick()
        }
    }

    internal val iconRemoteButton = ToolbarButton(iconRemote, Strings.TOOLBAR_ICON_HINT_FIND_MY_REMOTE_BUTTON).apply {
        alignment = Pos.CENTER
        onClick {
            listener?.onRemoteBuzzButtonClick()
        }
    }
    internal val iconProfileButton = ToolbarButton(iconProfile, Strings.TOOLBAR_ICON_HINT_ACCOUNT_BUTTON).apply {
        alignment = Pos.CENTER
        onClick {
            listener?.onProfileClicked()
        }
    }
    internal val iconTeacherToolkitButton = ToolbarButton(iconTeacherToolkit, Strings.TOOLBAR_ICON_HINT_TEACHER_TOOLKIT_BUTTON).apply {
        alignment = Pos.CENTER
        onClick {
            listener?.onTeacherToolkitClicked()
        }
    }

    /**
     * The order of children here, not the declaration order above, sets the left-to-right order on
     * screen. The anchors stretch the row to the full bar height with a 12-pixel gap at each side.
     */
    private val container = HBox().apply {
        children.addAll(
            iconChatButton,
            iconTeacherToolkitButton,
            iconRemoteButton,
            icExploreButton,
            iconHelpButton,
            iconProfileButton
        )
        AnchorPane.setTopAnchor(this, 0.0)
        AnchorPane.setBottomAnchor(this, 0.0)
        AnchorPane.setLeftAnchor(this, 12.0)
        AnchorPane.setRightAnchor(this, 12.0)
    }

    init {
        children.add(container)
        prefHeight = 72.0

        onEscapeClick {
            listener?.onToolbarEscapeClick()
        }

        // Re-read the button hints whenever the localization context changes
        viewModelScope.launch {
            // StateFlow replays its current value to a new collector, so the hints are applied at
            // once. collectLatest cancels an unfinished pass when a newer context arrives. The
            // emitted context itself is not read.
            localizationContextFlow.collectLatest {
                iconChatButton.setText(Strings.TOOLBAR_ICON_HINT_CHAT_BUTTON)
                iconHelpButton.setText(Strings.TOOLBAR_ICON_HINT_HELP_BUTTON)
                icExploreButton.setText(Strings.TOOLBAR_ICON_HINT_EXPLORE_BUTTON)
                iconRemoteButton.setText(Strings.TOOLBAR_ICON_HINT_FIND_MY_REMOTE_BUTTON)
                iconProfileButton.setText(Strings.TOOLBAR_ICON_HINT_ACCOUNT_BUTTON)
                iconTeacherToolkitButton.setText(Strings.TOOLBAR_ICON_HINT_TEACHER_TOOLKIT_BUTTON)
            }
        }
    }

    /**
     * Both gated buttons follow the same rule: they are shown only when isLoggedIn and
     * isUserSubscriptionValid are both true. For example, a logged-in user with an invalid
     * subscription gets both buttons hidden.
     */
    fun setUserLoginStatus(
        isLoggedIn: Boolean,
        isUserSubscriptionValid: Boolean,
    ) {
        iconChatButton.apply {
            val areLoggedInOnlyButtonsVisible = isLoggedIn && isUserSubscriptionValid
            // Clearing isManaged along with isVisible makes the HBox stop reserving space, so the
            // remaining buttons close the gap instead of leaving a hole.
            isManaged = areLoggedInOnlyButtonsVisible
            isVisible = areLoggedInOnlyButtonsVisible
        }

        iconTeacherToolkitButton.apply {
            val isTeacherToolkitVisible = isLoggedIn && isUserSubscriptionValid
            isManaged = isTeacherToolkitVisible
            isVisible = isTeacherToolkitVisible
        }
    }
}
