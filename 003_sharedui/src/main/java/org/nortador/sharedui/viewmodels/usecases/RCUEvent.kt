package org.nortador.sharedui.viewmodels.usecases

/**
 * Press and release are separate events, so a consumer can track how long a button is held.
 */
sealed interface RCUEvent {
    val button: RCUButton

    /**
     * The Remote Control Unit button is pressed.
     */
    data class ButtonPressed(override val button: RCUButton) : RCUEvent

    /**
     * The Remote Control Unit button is released.
     */
    data class ButtonReleased(override val button: RCUButton) : RCUEvent
}
