/*
 * Supported host systems with lowercase ids. version reads the os.version system property on each
 * access, whatever the constant.
 */
package org.nortador.desktopapp.os

@Suppress("EnumEntryName")
enum class OS(val id: String) {
    Windows("windows"),
    MacOS("macos"),
    Linux("linux");

    fun isWindows() = this == Windows

    fun isMacOS() = this == MacOS

    fun isLinux() = this == Linux

    val version: String get() = System.getProperty("os.version")
}
