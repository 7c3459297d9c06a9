/*
 * Holds whether class notes are shown and their text, compared by value.
 */
package org.nortador.sharedui.fxviews.classnotes

data class ClassNotesViewState(val isEnabled: Boolean, val text: String)
