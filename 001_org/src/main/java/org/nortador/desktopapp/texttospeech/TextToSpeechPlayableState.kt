/*
 * Groups playback states under sealed parents: Ready stands alone, Active covers Playing and
 * Interrupting, and Finished covers Completed and Interrupted.
 */
package org.nortador.desktopapp.texttospeech

sealed interface TextToSpeechPlayableState {

    interface Ready : TextToSpeechPlayableState
    sealed interface Active : TextToSpeechPlayableState

    interface Playing : Active
    interface Interrupting : Active

    sealed interface Finished : TextToSpeechPlayableState
    interface Completed : Finished
    interface Interrupted : Finished
}
