/*
 * Runs by invoking the instance directly, with no arguments, no result and no suspension.
 */
package org.nortador.sharedui.viewmodels.usecases

interface HideSpotlightUseCase {
    operator fun invoke()
}
