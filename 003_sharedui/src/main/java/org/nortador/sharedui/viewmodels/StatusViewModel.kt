/*
 * Contract that a status screen reads. It holds current error and tray icon state, streams of
 * avatar events and mic-press changes, and a startObserving call.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.utils.BaseViewModel
import org.nortador.sharedui.viewmodels.usecases.TrayIconState

interface StatusViewModel : BaseViewModel {

    val errorState: StateFlow<ErrorViewState>

    val avatarEvent: SharedFlow<BaseAvatarEvent>

    val isMicPressed: SharedFlow<Boolean>

    val trayIconState: StateFlow<TrayIconState>

    fun startObserving()
}
