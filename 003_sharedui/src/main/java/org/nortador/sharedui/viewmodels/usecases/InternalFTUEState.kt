/*
 * An immutable pair of availability and shown-before flags; data class equality compares both.
 */
package org.nortador.sharedui.viewmodels.usecases

data class InternalFTUEState(
    val isAvailable: Boolean,
    val hasShownBefore: Boolean,
)
