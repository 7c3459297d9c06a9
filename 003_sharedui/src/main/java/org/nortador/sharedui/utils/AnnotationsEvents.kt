/*
 * Tracking calls for annotation visibility, colour, tool and actions, reusing the
 * DrawableOverlayEvents enums.
 */
package org.nortador.sharedui.utils

interface AnnotationsEvents {
    fun trackAnnotationsVisibility(visibility: DrawableOverlayEvents.Visibility)
    fun trackAnnotationsColor(color: String)
    fun trackAnnotationsTool(tool: String)
    fun trackAnnotationsAction(action: DrawableOverlayEvents.Action, explicit: Boolean? = null)
}
