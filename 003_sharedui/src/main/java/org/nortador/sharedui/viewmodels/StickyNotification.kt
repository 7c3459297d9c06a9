/*
 * Holds one notification's id, text and options; the view state hides notifications by that id.
 */
package org.nortador.sharedui.viewmodels

data class StickyNotification(
    val id: String,
    val notificationText: String,
    val options: List<StickyNotificationOption>
)
