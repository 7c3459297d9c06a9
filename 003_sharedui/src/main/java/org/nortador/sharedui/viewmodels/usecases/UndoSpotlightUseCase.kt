/*
 * No-argument invoke operator, so implementations are called like plain functions.
 */
package org.nortador.sharedui.viewmodels.usecases

interface UndoSpotlightUseCase {
    operator fun invoke()
}
