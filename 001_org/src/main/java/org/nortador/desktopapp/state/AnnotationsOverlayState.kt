package org.nortador.desktopapp.state

import kotlinx.coroutines.flow.StateFlow

/**
 * Whether the annotations overlay is on screen.
 */
interface AnnotationsOverlayState {
    /**
     * Collectors of isVisible see every change made through this property.
     */
    var visibility: Boolean

    fun isVisible(): StateFlow<Boolean>
}
