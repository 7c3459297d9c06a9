/*
 * Turns the first character into title case using the default locale, but only if it is lower
 * case.
 */
package org.nortador.sharedui.utils

import java.util.Locale

fun String.capitalize(): String {
    return if (isEmpty()) {
        this
    } else {
        val firstChar = get(0)
        val capitalizedFirstChar = if (firstChar.isLowerCase()) {
            firstChar.titlecase(Locale.getDefault())
        } else {
            firstChar.toString()
        }
        capitalizedFirstChar + substring(1)
    }
}
