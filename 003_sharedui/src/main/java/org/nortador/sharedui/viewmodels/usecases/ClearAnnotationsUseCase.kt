/*
 * Declares a no-argument invokable action for clearing annotations.
 */
package org.nortador.sharedui.viewmodels.usecases

interface ClearAnnotationsUseCase {
    operator fun invoke()
}
