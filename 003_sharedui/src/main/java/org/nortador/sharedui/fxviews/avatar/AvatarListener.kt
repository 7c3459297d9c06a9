package org.nortador.sharedui.fxviews.avatar

interface AvatarListener {
    // Disambiguation escape text pressed
    fun onDisambiguationEscapeClick()

    /**
     * The errorId tells the listener which error notification was closed.
     */
    fun onErrorCloseClicked(errorId: Long)

    // Xio ball visualization was clicked
    fun onXioBallClick()
}
