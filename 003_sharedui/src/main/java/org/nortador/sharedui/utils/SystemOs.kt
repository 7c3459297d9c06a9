/*
 * The three operating systems the code tells apart.
 */
package org.nortador.sharedui.utils

enum class SystemOs {
    MACOS, WINDOWS, LINUX
}
