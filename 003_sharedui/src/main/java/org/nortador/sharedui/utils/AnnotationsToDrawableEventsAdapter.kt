/*
 * Adapts an AnnotationsEvents tracker to DrawableOverlayEvents by forwarding each of the four
 * calls unchanged to its annotation-named counterpart.
 */
package org.nortador.sharedui.utils

class AnnotationsToDrawableEventsAdapter(private val annotationsEvents: AnnotationsEvents) :
    DrawableOverlayEvents {

    override fun trackVisibility(visibility: DrawableOverlayEvents.Visibility) {
        annotationsEvents.trackAnnotationsVisibility(visibility)
    }

    override fun trackColor(color: String) {
        annotationsEvents.trackAnnotationsColor(color)
    }

    override fun trackTool(tool: String) {
        annotationsEvents.trackAnnotationsTool(tool)
    }

    /**
     * explicit is passed through as received, including null; callers that omit it get the
     * interface default of null.
     */
    override fun trackAction(action: DrawableOverlayEvents.Action, explicit: Boolean?) {
        annotationsEvents.trackAnnotationsAction(action, explicit)
    }
}
