package org.nortador.sharedui.search

/**
 * This interface provides callbacks for controlling the Spotlight state,
 * including clearing overlays and closing the spotlight.
 * */
interface SpotlightControl {

    /**
     * Clears the drawn overlay without closing the spotlight.
     */
    fun clear()

    /**
     * Closes the spotlight through the overlay's listener.
     */
    fun close()
}
