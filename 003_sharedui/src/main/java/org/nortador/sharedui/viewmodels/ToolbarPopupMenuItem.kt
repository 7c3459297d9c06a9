/*
 * One toolbar popup entry, pairing a button id and title with its click action.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.utils.ButtonId

data class ToolbarPopupMenuItem(
	val id: ButtonId,
	val title: String,
	val disabled: Boolean = false,
	val onClick: () -> Unit,
)
