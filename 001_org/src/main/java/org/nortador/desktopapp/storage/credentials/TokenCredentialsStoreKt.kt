/*
 * Picks the token store for the running OS: the keychain on macOS, Credential Manager on Windows,
 * and the in-memory store anywhere else, so tokens persist between runs only on those two systems.
 */
@file:JvmName("TokenCredentialsStoreKt")

package org.nortador.desktopapp.storage.credentials

import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.storage.credentials.impl.MacTokenCredentialsStore
import org.nortador.desktopapp.storage.credentials.impl.WindowsTokenCredentialsStore

fun getTokenCredentialsStore(appName: String): TokenCredentialsStore {
    return when (HostOS.hostOs) {
        OS.Windows -> WindowsTokenCredentialsStore(appName = appName)
        OS.MacOS -> MacTokenCredentialsStore(appName = appName)
        else -> MockTokenCredentialsStore()
    }
}
