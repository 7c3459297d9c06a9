/*
 * An action invoked like a function; it takes nothing, returns nothing and does not suspend.
 */
package org.nortador.sharedui.viewmodels.usecases

interface HideDiceUseCase {
    operator fun invoke()
}
