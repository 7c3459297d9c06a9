/*
 * Holds the toolbar's popup menu items plus login and subscription flags.
 */
package org.nortador.sharedui.viewmodels

data class ToolbarViewState(
    val menuItems: List<ToolbarPopupMenuItem>,
    val isLoggedIn: Boolean,
    val isUserSubscriptionValid: Boolean,
)
