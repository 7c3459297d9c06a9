/*
 * A record permission flag held in a StateFlow, alongside a call that requests that permission.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

interface ObserveMicrophonePermissionsStateUseCase {
    fun requestRecordPermission()
    val hasRecordPermissions: StateFlow<Boolean>
}
