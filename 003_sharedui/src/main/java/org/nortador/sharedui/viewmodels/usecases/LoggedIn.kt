/*
 * A LoginState variant carrying a license validity flag; data class equality compares that flag.
 */
package org.nortador.sharedui.viewmodels.usecases

data class LoggedIn(
    val hasValidLicense: Boolean
): LoginState
