/*
 * Declares one synchronous call, with no arguments, that returns a Diagnostic.
 */
package org.nortador.desktopapp.service

import org.nortador.desktopapp.http.Diagnostic

interface DiagnosticService {
    fun getDiagnostic(): Diagnostic
}
