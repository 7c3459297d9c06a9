/*
 * A callable action with no arguments and no result, run by invoking the instance like a function.
 */
package org.nortador.sharedui.viewmodels.usecases

interface HideAnnotationsUseCase {
    operator fun invoke()
}
