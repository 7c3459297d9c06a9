package org.nortador.sharedui.viewmodels.usecases

/**
 * Data class compared by all three fields; reminderLink defaults to null when it is omitted.
 */
data class ReminderRequest(
    val text: String,
    val reminderId: String,
    val reminderLink: String? = null,
)
