/*
 * Tracks notes and input transcription modes, each with a synchronous getter, a StateFlow, and a
 * toggle and a setter that both return Boolean. The notes mutators suspend and the input mutators
 * do not. The combined mode is a plain Flow, so it has no current value to read.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface ObserveTranscriptionModeUseCase {
    fun isInTranscriptionMode() : Boolean
    fun isInNotesTranscriptionMode() : Boolean
    fun isInInputTranscriptionMode() : Boolean

    suspend fun toggleNotesTranscriptionMode() : Boolean

    suspend fun setNotesTranscriptionMode(enabled: Boolean) : Boolean

    fun toggleInputTranscriptionMode() : Boolean

    fun setInputTranscriptionMode(enabled: Boolean) : Boolean

    val isInNotesTranscriptionModeState: StateFlow<Boolean>

    val isInInputTranscriptionModeState: StateFlow<Boolean>

    val isInTranscriptionModeState: Flow<Boolean>
}
