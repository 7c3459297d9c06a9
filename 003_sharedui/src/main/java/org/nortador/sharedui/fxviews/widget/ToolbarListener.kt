/*
 * Callbacks the toolbar raises for button clicks, popup menu item choices, and Escape pressed on
 * the toolbar or its popup menu.
 */
package org.nortador.sharedui.fxviews.widget

import org.nortador.sharedui.viewmodels.ToolbarPopupMenuItem

interface ToolbarListener {
    fun onChatButtonClick()
    fun onHelpButtonClick()
    fun onExploreButtonClick()
    fun onRemoteBuzzButtonClick()
    fun onProfileClicked()
    fun onTeacherToolkitClicked()
    fun onToolbarMenuItemClicked(item: ToolbarPopupMenuItem)
    fun onToolbarEscapeClick()
    fun onToolbarPopupMenuEscapeClick()
}
