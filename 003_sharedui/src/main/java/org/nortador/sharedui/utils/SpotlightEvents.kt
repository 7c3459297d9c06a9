/*
 * Tracking calls for the spotlight's visibility, tool, search, permission errors and actions.
 */
package org.nortador.sharedui.utils

interface SpotlightEvents {
    fun trackSpotlightVisibility(visibility: DrawableOverlayEvents.Visibility)
    fun trackSpotlightTool(tool: String)
    fun trackSpotlightSearch()
    fun trackSpotlightPermissionError()
    fun trackSpotlightAction(action: DrawableOverlayEvents.Action)
}
