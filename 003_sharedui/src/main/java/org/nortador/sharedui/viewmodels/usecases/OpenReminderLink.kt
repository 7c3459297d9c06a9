package org.nortador.sharedui.viewmodels.usecases

/**
 * Fun interface taking a non-null link, so ReminderRequest's nullable reminderLink must be
 * null-checked before it is passed here.
 */
fun interface OpenReminderLink {
    operator fun invoke(reminderLink: String)
}
