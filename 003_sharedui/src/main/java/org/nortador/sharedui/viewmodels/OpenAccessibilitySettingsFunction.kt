/*
 * Adapts an OpenAccessibilitySettings use case into a plain no-argument function that avatar
 * events can hold.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings

internal class OpenAccessibilitySettingsFunction(private val target: OpenAccessibilitySettings) : Function0<Unit> {
    override fun invoke() {
        target()
    }
}
