/*
 * Reports whether the installation type given by the MSIX installation information is
 * InstalledNotAutoUpdatable.
 */
package org.nortador.desktopapp

import org.koin.core.scope.Scope
import org.nortador.desktopapp.service.InstallationType
import org.nortador.desktopapp.service.impl.MsixInstallationInformationImpl

/**
 * Checks whether the current installation is `InstalledNotAutoUpdatable`.
 */
internal suspend fun isInstalledNotAutoUpdatable(scope: Scope): Boolean {
    // Suspends while the type is read; any other installation type gives false.
    return scope.get<MsixInstallationInformationImpl>().getInstallationType() == InstallationType.InstalledNotAutoUpdatable
}
