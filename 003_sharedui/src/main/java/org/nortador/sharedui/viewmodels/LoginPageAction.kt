/*
 * Wraps the login-page use case as a no-argument function that calls it.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage

internal class LoginPageAction(
    private val page: OpenLoginPage,
) : () -> Unit {
    override fun invoke() {
        page.invoke()
    }
}
