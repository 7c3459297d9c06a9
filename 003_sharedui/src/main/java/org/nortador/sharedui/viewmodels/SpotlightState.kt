/*
 * Immutable state that tells the UI whether the spotlight is visible.
 */
package org.nortador.sharedui.viewmodels

data class SpotlightState(val visible: Boolean)
