/*
 * Lets spotlight tracking stand in for drawable overlay events. Visibility, tool and action calls
 * are forwarded to the matching spotlight methods.
 */
package org.nortador.sharedui.utils

class SpotlightToDrawableEventsAdapter(private val spotlightEvents: SpotlightEvents) : DrawableOverlayEvents {

    override fun trackVisibility(visibility: DrawableOverlayEvents.Visibility) {
        spotlightEvents.trackSpotlightVisibility(visibility)
    }

    override fun trackColor(color: String) {
        // Colour changes are not forwarded
    }

    override fun trackTool(tool: String) {
        spotlightEvents.trackSpotlightTool(tool)
    }

    /**
     * The explicit flag is not passed on.
     */
    override fun trackAction(action: DrawableOverlayEvents.Action, explicit: Boolean?) {
        spotlightEvents.trackSpotlightAction(action)
    }
}
