/*
 * Declares a no-argument invokable action for buzzing the remote.
 */
package org.nortador.sharedui.viewmodels.usecases

interface BuzzRemoteUseCase {
    operator fun invoke()
}
