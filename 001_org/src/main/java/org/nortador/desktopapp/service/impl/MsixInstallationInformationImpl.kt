package org.nortador.desktopapp.service.impl

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KotlinLogging
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.InstallationType
import org.nortador.desktopapp.service.MsixInstallationInformation
import org.nortador.sharedui.utils.powerShellPath

class MsixInstallationInformationImpl : MsixInstallationInformation {
    private val logger = KotlinLogging.logger {}
    private var installationTypeInitialized = false
    private var installationType: InstallationType = InstallationType.NotInstalled

    /**
     * The first result is cached with a separate flag because NotInstalled is both the initial
     * value and a real outcome. Two concurrent first calls can both run the PowerShell queries;
     * the last one to finish wins.
     */
    override suspend fun getInstallationType(): InstallationType =
        installationType.takeIf { installationTypeInitialized } ?: getInstallationTypeInternal()
            .also {
                installationType = it
                installationTypeInitialized = true
                logger.debug { "MSIX Installation Type: $it (will ${if (it == InstallationType.InstalledNotAutoUpdatable) "FORCE" else "NOT force"} updates)" }
            }

    private suspend fun getInstallationTypeInternal(): InstallationType {
        if (HostOS.hostOs != OS.Windows) {
            return InstallationType.WrongOs
        }

        val packageFullName = getPackageFullName()

        logger.debug { "MSIX packageFullName: $packageFullName" }

        return when {
            packageFullName.isNullOrBlank() -> {
                InstallationType.NotInstalled
            }

            // The second PowerShell query runs only when a package was found, so non-installed
            // machines pay for one process, not two.
            getAppInstallerUri(packageFullName).isNullOrBlank() -> {
                InstallationType.InstalledNotAutoUpdatable
            }

            else -> {
                InstallationType.InstalledAutoUpdatable
            }
        }
    }

    private suspend fun getPackageFullName(): String? {
        val publisher = "CN=Example Publisher, O=Example Publisher, S=Example State, C=US"
        val command = listOf(
            powerShellPath,
            "-command",
            "\"Get-AppxPackage -Publisher '${publisher}'\""
        )
        return extractPackageFullName(runCommand(command))
    }

    /**
     * Format response
     *
     * Format is per each application package:
     * ["         "]
     * ["Property1 : value"]
     * ["Property1 : value"]
     * ["         "]
     *
     * E.g:
     * [         ]
     * [Name                        : <package name>                      ]
     * [Status                      : Ok                                  ]
     * [PublisherDisplayName        : <publisher>                         ]
     * [PackageFullName             : <package full name>                 ]
     * [InstallLocation             : <install path>                      ]
     * [IsFramework                 : False                               ]
     * [PackageFamilyName           : <package family name>               ]
     *
     * May contain more than one package. Every application is similar to one above.
     *
     */
    private fun extractPackageFullName(packages: List<String>?): String? {
        if (packages == null) {
            // No package
            return null
        }

        // Only the first package block is used; if the publisher has several packages installed,
        // the others are ignored.
        val applications = groupNonBlank(packages)
        if (applications.isEmpty()) {
            return null
        }

        // Take first
        val findKey = "PackageFullName"
        return findKey(applications.first(), findKey)
    }

    private suspend fun getAppInstallerUri(packageFullName: String): String? {
        val command = listOf(
            powerShellPath,
            "-command",
            "\"Get-AppxPackageAutoUpdateSettings\""
        )
        return extractAppInstallerUri(runCommand(command), packageFullName)
    }

    /**
     *
     * Format response
     *
     * Format is per each application package:
     * ["         "]
     * ["Property1 : value"]
     * ["Property1 : value"]
     * ["         "]
     *
     * E.g:
     * [         ]
     * [PackageFullName             : <package full name>                 ]
     * [AppInstallerUri             : <app installer uri>                 ]
     * [ShouldDownloadUpdateForAppInstaller : True                        ]
     *
     * May contain more than one package. Every application is similar to one above.
     *
     */
    private fun extractAppInstallerUri(lines: List<String>?, packageFullName: String): String? {
        if (lines == null) {
            return null
        }

        val applications = groupNonBlank(lines)
        if (applications.isEmpty()) {
            return null
        }

        // Find block with appropriate PackageFullName
        val findKey = "PackageFullName"
        applications.forEach { application ->
            val actualPackageFullName = findKey(application, findKey)

            // Blocks are matched by exact string equality after trimming, so the full name must
            // match character for character.
            if (actualPackageFullName == packageFullName) {
                // return AppInstallerUri
                return findKey(application, "AppInstallerUri")
            }
        }

        // Not found
        return null
    }

    // It groups consequent non-blank rows
    // It skips blank rows
    private fun groupNonBlank(lines: List<String>): List<List<String>> {
        var groupNumber = 0
        // groupBy keeps first-occurrence key order, so blocks come out in output order. For lines
        // ["", "A : 1", "B : 2", "", "", "C : 3"] the keys are 1,1,1,2,3,3, giving [[A,B],[C]]
        // once the empty group 2 is dropped.
        return lines
            .groupBy {
                // As soon as any blank line is detected the next lines will belong to the other separated group
                if (it.isBlank()) {
                    groupNumber++
                }
                groupNumber
            }
            .values.map {
                // Exclude blank rows themselves
                it.filter { it.isNotBlank() }
            }
            .filter { it.isNotEmpty() } // group (even consequent blank rows will form a group, but it will be empty)
    }

    // Line format is "Field : Value"
    private fun findKey(findKey: List<String>, needle: String): String? {
        findKey.forEach {
            if (it.isNotBlank()) {
                val parts = it.split(':', limit = 2).map { it.trim() }
                val key = parts[0]
                val value = parts[1]
                if (key == needle) {
                    return value
                }
            }
        }
        return null
    }

    private suspend fun runCommand(command: List<String>): List<String>? {
        try {
            return withContext(Dispatchers.IO) {
                ProcessBuilder(command).start().let { process ->
                    val output = process.inputStream.bufferedReader().readLines()
                    val result = process.waitFor()
                    // A non-zero exit yields null rather than a partial list, so callers treat it
                    // the same as no package.
                    if (result != 0) {
                        // Stderr is only read after exit and only on failure; a child that writes
                        // a lot to stderr could fill that pipe before exiting.
                        val err = process.errorStream.bufferedReader().readLines()
                        logger.error { "Error code = $result\n${err.joinToString("\n")}" }
                        return@withContext null
                    }
                    output
                }
            }
        } catch (e: IOException) {
            return null
        }
    }
}
