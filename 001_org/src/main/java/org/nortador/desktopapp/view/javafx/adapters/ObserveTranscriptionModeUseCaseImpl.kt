/*
 * Tracks notes and input transcription modes as two boolean state flows and derives combined views
 * from them, with input mode counting only when the remote config enables it. Notes mode is
 * reported only while input mode is not in effect, and overall transcription mode is true when
 * either is. The notes view is shared eagerly in scope, so its value can be read synchronously.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.updateAndGet
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

class ObserveTranscriptionModeUseCaseImpl(
    private val remoteConfig: RemoteConfig,
    private val scope: CoroutineScope,
): ObserveTranscriptionModeUseCase {
    private val _inputTranscriptionModeState = MutableStateFlow(false)
    override val isInInputTranscriptionModeState = _inputTranscriptionModeState.asStateFlow()

    private val _notesTranscriptionModeState = MutableStateFlow(false)
    /**
     * Example: notes=true and input=true with the feature enabled gives false here, because input
     * mode takes precedence; with the feature disabled it gives true.
     */
    override val isInNotesTranscriptionModeState: StateFlow<Boolean> = combine(
        _notesTranscriptionModeState,
        _inputTranscriptionModeState,
        ::isInNotesTranscriptionMode
    ).distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * This is not a StateFlow, so it computes only while collected; distinctUntilChanged
     * suppresses repeated equal results, such as notes toggling while input mode keeps the result
     * true.
     */
    override val isInTranscriptionModeState: Flow<Boolean> = combine(
        _notesTranscriptionModeState,
        _inputTranscriptionModeState,
        ::isInTranscriptionMode
    ).distinctUntilChanged()

    override fun isInTranscriptionMode(): Boolean {
        return isInTranscriptionMode(isInNotesTranscriptionModeState.value, _inputTranscriptionModeState.value)
    }

    override fun isInNotesTranscriptionMode(): Boolean {
        return isInNotesTranscriptionMode(isInNotesTranscriptionModeState.value, _inputTranscriptionModeState.value)
    }

    private fun isInNotesTranscriptionMode(isInNotes: Boolean, isInInput: Boolean): Boolean =
        isInNotes && !isInInputTranscriptionMode(isInInput)

    override fun isInInputTranscriptionMode(): Boolean {
        return isInInputTranscriptionMode(_inputTranscriptionModeState.value)
    }

    private fun isInTranscriptionMode(isInNotes: Boolean, isInInput: Boolean): Boolean {
        return isInNotes || isInInputTranscriptionMode(isInInput)
    }

    private fun isInInputTranscriptionMode(value: Boolean): Boolean {
        // A null config or a disabled feature flag forces false whatever the stored value, so the
        // stored input flag keeps its value but has no effect.
        return remoteConfig.get()?.let { config ->
            value.takeIf { config.enableInputTranscriptionMode } ?: false
        } ?: false
    }

    /**
     * Returns the raw notes flag after the change, not the derived notes view that input mode may
     * override.
     */
    override suspend fun toggleNotesTranscriptionMode(): Boolean {
        val updatedState = !_notesTranscriptionModeState.value
        return _notesTranscriptionModeState.updateAndGet { updatedState }
    }

    override suspend fun setNotesTranscriptionMode(enabled: Boolean): Boolean {
        return _notesTranscriptionModeState.updateAndGet { enabled }
    }

    override fun toggleInputTranscriptionMode(): Boolean {
        val updatedState = !_inputTranscriptionModeState.value
        return updateInputTranscriptionMode(updatedState)
    }

    override fun setInputTranscriptionMode(enabled: Boolean): Boolean {
        return updateInputTranscriptionMode(enabled)
    }

    private fun updateInputTranscriptionMode(newValue: Boolean): Boolean {
        // getAndUpdate returns the previous value so the change can be detected; the stored flag
        // changes even when the feature is disabled, but then false is returned.
        val oldValue = _inputTranscriptionModeState.getAndUpdate { newValue }

        // Return true if both:
        // - previous value is different from the new value, and
        // - remoteConfig option for this feature is enabled
        return oldValue != newValue && remoteConfig.get()?.enableInputTranscriptionMode ?: false
    }
}
