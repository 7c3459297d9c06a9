/*
 * Sealed interface, so its implementations must share this module and package.
 */
package org.nortador.sharedui.viewmodels.usecases

sealed interface TrayIconState
