/*
 * A sealed root for login states, so a when over its subtypes can be exhaustive.
 */
package org.nortador.sharedui.viewmodels.usecases

sealed interface LoginState
