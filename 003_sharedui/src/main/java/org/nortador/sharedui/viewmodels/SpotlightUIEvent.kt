/*
 * Closed set of one-off spotlight UI events, holding only Undo.
 */
package org.nortador.sharedui.viewmodels

sealed class SpotlightUIEvent {
    data object Undo : SpotlightUIEvent()
}
