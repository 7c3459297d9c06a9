/*
 * Routes widget button callbacks to the application's view models and records each click under a
 * fixed label. Most handlers do the action first, then toggle the toolbar or its popup, then call
 * clickEvents.track. The error and sticky-notification close handlers only forward an id and
 * record no click. All state lives on the SoloDesktopApplicationBase passed in, so this listener
 * keeps none of its own and only decides which view model is called and in what order.
 */
package org.nortador.sharedui

import org.nortador.sharedui.fxviews.widget.WidgetListener
import org.nortador.sharedui.viewmodels.StickyNotification
import org.nortador.sharedui.viewmodels.ToolbarPopupMenuItem

internal class StartWidgetListener(private val app: SoloDesktopApplicationBase) : WidgetListener {

    override fun onChatButtonClick() {
        app.toolbarViewModel.openChatBot()
        app.widgetViewModel.toggleToolbarVisibility()
        app.clickEvents.track("CHAT")
    }

    override fun onHelpButtonClick() {
        app.toolbarViewModel.openHelp()
        app.widgetViewModel.toggleToolbarVisibility()
        app.clickEvents.track("HELP")
    }

    override fun onExploreButtonClick() {
        // Unlike the other toolbar buttons, this one toggles the toolbar before the action, so the
        // first-time experience starts after the toolbar has changed state.
        app.widgetViewModel.toggleToolbarVisibility()
        app.ftueViewModel.startFtue()
        app.clickEvents.track("EXPLORE")
    }

    override fun onRemoteBuzzButtonClick() {
        app.toolbarViewModel.buzzRemote()
        app.widgetViewModel.toggleToolbarVisibility()
        app.clickEvents.track("REMOTE_BUZZ")
    }

    override fun onTeacherToolkitClicked() {
        app.toolbarViewModel.openTeacherToolkit()
        app.widgetViewModel.toggleToolbarVisibility()
        app.clickEvents.track("TEACHER_TOOLKIT")
    }

    override fun onProfileClicked() {
        // The profile button toggles the popup menu, not the toolbar, and starts no other action.
        app.widgetViewModel.toggleToolbarPopupVisibility()
        app.clickEvents.track("PROFILE")
    }

    override fun onToolbarMenuItemClicked(item: ToolbarPopupMenuItem) {
        // The popup is toggled before the item is handled, so the menu changes state even if the
        // item's handler opens something new.
        app.widgetViewModel.toggleToolbarPopupVisibility()
        app.toolbarViewModel.onToolbarMenuItemClicked(item)
        // The tracked label is the item's title, so two menu items with the same title record the
        // same event.
        app.clickEvents.track(item.title)
    }

    override fun onToolbarEscapeClick() {
        app.widgetViewModel.onToolbarEscapeClick()
        app.clickEvents.track("TOOLBAR_ESCAPE")
    }

    override fun onToolbarPopupMenuEscapeClick() {
        app.widgetViewModel.onToolbarPopupMenuEscapeClick()
        app.clickEvents.track("TOOLBAR_POPUP_MENU_ESCAPE")
    }

    override fun onDisambiguationEscapeClick() {
        app.avatarViewModel.onDisambiguationEscapeClick()
        app.clickEvents.track("DISAMBIGUATION_ESCAPE")
    }

    override fun onXioBallClick() {
        app.avatarViewModel.onXioBallClick()
        app.clickEvents.track("XIO_BALL")
        // After the ball click is handled and tracked, the class-notes state is updated to match
        // whether notes transcription mode is on at that moment.
        val isInTranscriptionMode = app.observeTranscriptionModeUseCase.isInNotesTranscriptionMode()
        app.soloContainer.setClassNotesState(isInTranscriptionMode, "")
    }

    override fun onErrorCloseClicked(errorId: Long) {
        // Forwards only the id; no click is tracked for closing an error.
        app.avatarViewModel.onErrorCloseClicked(errorId)
    }

    override fun onStickyNotificationCloseClicked(stickyNotification: StickyNotification) {
        app.stickyNotificationViewModel.dismissNotification(stickyNotification.id)
    }
}
