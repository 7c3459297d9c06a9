/*
 * An action invoked like a function, with no arguments and no result.
 */
package org.nortador.sharedui.viewmodels.usecases

interface OpenAccessibilitySettings {
    operator fun invoke()
}
