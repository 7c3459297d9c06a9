/*
 * No-argument invoke operator, so implementations are called like plain functions.
 */
package org.nortador.sharedui.viewmodels.usecases

interface ShowAnnotationsUseCase {
    operator fun invoke()
}
