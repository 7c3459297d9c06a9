/*
 * Defines a speech playable as text plus an observable state, with play and interrupt, and adds
 * extension helpers over that state. The is-properties test only the current state value. The
 * await functions suspend until the flow holds a matching state. A StateFlow delivers its current
 * value first, so an await returns at once if the state already matches, and keeps suspending if
 * that state is never reached.
 */
package org.nortador.desktopapp.texttospeech

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableState.Active
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableState.Completed
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableState.Finished
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableState.Interrupted
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableState.Interrupting
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableState.Playing
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableState.Ready

interface TextToSpeechPlayable {

    val text: String

    val state: StateFlow<TextToSpeechPlayableState>

    suspend fun play()

    suspend fun interrupt()

}

val TextToSpeechPlayable.isReady get() = state.value is Ready
val TextToSpeechPlayable.isPlaying get() = state.value is Playing
val TextToSpeechPlayable.isInterrupting get() = state.value is Interrupting
val TextToSpeechPlayable.isInterrupted get() = state.value is Interrupted
val TextToSpeechPlayable.isCompleted get() = state.value is Completed
/**
 * Finished and Active are broader state types, so one check here can match several concrete states
 * defined in TextToSpeechPlayableState.
 */
val TextToSpeechPlayable.isFinished get() = state.value is Finished
val TextToSpeechPlayable.isActive get() = state.value is Active

/**
 * first returns the matching state and then stops collecting the flow.
 */
suspend fun TextToSpeechPlayable.awaitPlaying() = state.first { it is Playing }
suspend fun TextToSpeechPlayable.awaitInterrupting() = state.first { it is Interrupting }
suspend fun TextToSpeechPlayable.awaitInterrupted() = state.first { it is Interrupted }
suspend fun TextToSpeechPlayable.awaitCompleted() = state.first { it is Completed }
suspend fun TextToSpeechPlayable.awaitFinished() = state.first { it is Finished }
suspend fun TextToSpeechPlayable.awaitActive() = state.first { it is Active }
