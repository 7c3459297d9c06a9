/*
 * Immutable stack of sticky notifications, where each operation returns a changed copy and leaves
 * this state as it was.
 */
package org.nortador.sharedui.viewmodels

data class StickyNotificationViewState(
    val notifications: List<StickyNotification> = emptyList()
){
    /**
     * Newest goes first, and an id already present is kept too.
     */
    fun addNewNotification(notification: StickyNotification): StickyNotificationViewState =
        copy(notifications = listOf(notification) + notifications)
    fun hideNotification(id: String): StickyNotificationViewState =
        copy(notifications = notifications.filterNot { it.id == id })
    /**
     * Matches by prefix, so "a" removes both "a1" and "a2".
     */
    fun hideNotifications(startingWithId: String): StickyNotificationViewState =
        copy(notifications = notifications.filterNot {
            it.id.startsWith(startingWithId)
        })
}
