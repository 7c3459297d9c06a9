/*
 * Two command-line flag literals kept as compile-time constants.
 */
package org.nortador.desktopapp.os

object CommandLineConstants {
    const val RESPAWN_FLAG = "--respawn"
    const val CRASHED_FLAG = "--crashed"
}
