/*
 * One run of text with its underline and bold flags.
 */
package org.nortador.sharedui.utils

data class RichTextItem(val text: String, val isUnderlined: Boolean, val isBold: Boolean)
