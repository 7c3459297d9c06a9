/*
 * Tracking contract for a drawable overlay, with fixed enums for visibility changes and editing
 * actions.
 */
package org.nortador.sharedui.utils

interface DrawableOverlayEvents {

    /**
     * operation holds the lowercase text of each value.
     */
    enum class Visibility(val operation: String) {
        OPEN("open"),
        CLOSE("close")
    }

    /**
     * action holds the lowercase text of each value.
     */
    enum class Action(val action: String) {
        UNDO("undo"),
        REDO("redo"),
        CLEAR("clear"),
        CANCEL("cancel")
    }

    fun trackVisibility(visibility: Visibility)
    fun trackColor(color: String)
    fun trackTool(tool: String)
    fun trackAction(action: Action, explicit: Boolean? = null)
}
