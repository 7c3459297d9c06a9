package org.nortador.sharedui.viewmodels.usecases

/**
 * Returns the application name as a non-null String.
 */
interface GetApplicationName {
    operator fun invoke(): String
}
