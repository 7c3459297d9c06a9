/*
 * Reports, through one suspending call, which of the four InstallationType states applies.
 */
package org.nortador.desktopapp.service

interface MsixInstallationInformation {
    suspend fun getInstallationType(): InstallationType
}
