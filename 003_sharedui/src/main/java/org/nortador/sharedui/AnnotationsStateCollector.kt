/*
 * Shows or hides annotations on the app according to the visible flag of each emitted annotations
 * state; other fields are ignored.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.AnnotationsState

internal class AnnotationsStateCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<AnnotationsState> {
    override suspend fun emit(value: AnnotationsState) {
        if (value.visible) {
            app.showAnnotations()
        } else {
            app.hideAnnotations()
        }
    }
}
