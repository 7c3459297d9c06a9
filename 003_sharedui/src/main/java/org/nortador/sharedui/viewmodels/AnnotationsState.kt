/*
 * Immutable snapshot of whether annotations are currently shown.
 */
package org.nortador.sharedui.viewmodels

data class AnnotationsState(
    val visible: Boolean,
)
