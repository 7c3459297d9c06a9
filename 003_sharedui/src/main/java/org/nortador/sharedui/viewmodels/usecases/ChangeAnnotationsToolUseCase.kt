/*
 * Declares an invokable action taking the annotation tool to switch to.
 */
package org.nortador.sharedui.viewmodels.usecases

interface ChangeAnnotationsToolUseCase {
    operator fun invoke(tool: AnnotationTool)
}
