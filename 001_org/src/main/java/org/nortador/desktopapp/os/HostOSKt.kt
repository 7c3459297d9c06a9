/*
 * Runs only the lambda matching the host OS and returns its result.
 */
@file:JvmName("HostOSKt")

package org.nortador.desktopapp.os

fun <T> executeBasedOnTheOS(
    windows: () -> T,
    macos: () -> T,
    linux: () -> T,
): T = when (HostOS.hostOs) {
    OS.Windows -> windows()
    OS.MacOS -> macos()
    OS.Linux -> linux()
}
