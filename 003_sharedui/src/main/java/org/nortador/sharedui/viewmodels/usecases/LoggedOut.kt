/*
 * A data-free singleton LoginState variant; as a data object its toString is its name.
 */
package org.nortador.sharedui.viewmodels.usecases

data object LoggedOut : LoginState
