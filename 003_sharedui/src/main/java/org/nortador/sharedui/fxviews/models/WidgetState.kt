/*
 * Immutable toolbar visibility flags; the toolbar flag must be supplied, while the popup flag
 * defaults to false.
 */
package org.nortador.sharedui.fxviews.models

data class WidgetState(
    val isToolbarVisible: Boolean,
    val isToolbarPopupVisible: Boolean = false
)
