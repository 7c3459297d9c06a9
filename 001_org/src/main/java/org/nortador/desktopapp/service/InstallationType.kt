/*
 * Four installation states, returned by MsixInstallationInformation.getInstallationType.
 */
package org.nortador.desktopapp.service

enum class InstallationType {
    WrongOs,
    NotInstalled,
    InstalledNotAutoUpdatable,
    InstalledAutoUpdatable
}
