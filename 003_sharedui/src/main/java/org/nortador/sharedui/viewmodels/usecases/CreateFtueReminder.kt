/*
 * Declares a no-argument invokable action that creates an Ftue reminder.
 */
package org.nortador.sharedui.viewmodels.usecases

interface CreateFtueReminder {
    operator fun invoke()
}
