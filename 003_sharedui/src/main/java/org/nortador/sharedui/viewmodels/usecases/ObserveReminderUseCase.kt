/*
 * Supplies ReminderRequest values as a Flow that callers collect in a coroutine.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow

interface ObserveReminderUseCase {
    val reminders: Flow<ReminderRequest>
}
