/*
 * Toolbar contract that exposes observable toolbar state and the actions triggered by the toolbar
 * buttons and popup menu.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.StateFlow
import org.nortador.sharedui.utils.BaseViewModel

interface ToolbarViewModel: BaseViewModel {

	val toolbarState: StateFlow<ToolbarViewState>
	fun openChatBot()
	fun openHelp()
	fun buzzRemote()
	fun openTeacherToolkit()
	fun onToolbarMenuItemClicked(item: ToolbarPopupMenuItem)
}
