/*
 * Fun interface whose no-argument invoke lets callers run an instance like a function, and a
 * lambda can implement it.
 */
package org.nortador.sharedui.viewmodels.usecases

fun interface OpenDiagnosticPage {
    operator fun invoke()
}
