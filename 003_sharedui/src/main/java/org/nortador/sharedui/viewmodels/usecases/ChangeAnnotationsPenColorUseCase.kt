/*
 * Declares an invokable action taking the annotation pen color to switch to.
 */
package org.nortador.sharedui.viewmodels.usecases

interface ChangeAnnotationsPenColorUseCase {
    operator fun invoke(color: AnnotationPenColor)
}
