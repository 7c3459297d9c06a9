/*
 * Chooses the title, button text and icon in AppErrorExit's dialogs.
 */
package org.nortador.desktopapp.os

enum class DialogType {
    Fatal,
    Informational,
}
