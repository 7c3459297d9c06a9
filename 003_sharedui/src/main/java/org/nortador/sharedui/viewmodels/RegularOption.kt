/*
 * Sticky notification option that pairs display text with a click callback.
 */
package org.nortador.sharedui.viewmodels

data class RegularOption(val text: String, val onClick: () -> Unit) : StickyNotificationOption
