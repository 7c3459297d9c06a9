/*
 * Takes error messages, optionally with an ErrorNotificationOption, and exposes a SharedFlow of
 * message and nullable option pairs.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.SharedFlow
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption

interface ObserveUserInputErrorEvents {

    @Suppress("ComplexInterface")
    fun render(message: String)
    fun render(message: String, notificationOption: ErrorNotificationOption?)
    val events: SharedFlow<Pair<String, ErrorNotificationOption?>>
}
