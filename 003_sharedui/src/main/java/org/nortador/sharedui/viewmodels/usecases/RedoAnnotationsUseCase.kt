package org.nortador.sharedui.viewmodels.usecases

/**
 * Fun interface with a no-argument invoke that can be supplied as a lambda.
 */
fun interface RedoAnnotationsUseCase {
    operator fun invoke()
}
