/*
 * Declares a call returning a Boolean flow for the Ftue reminder check.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow

interface CheckFtueReminder {
    operator fun invoke(): Flow<Boolean>
}
