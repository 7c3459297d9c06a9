package org.nortador.desktopapp.service.impl

import java.nio.file.Files
import java.nio.file.Path
import mu.KotlinLogging

/**
 * An update replaces the app bundle the program runs from, so the user must be able to write it.
 */
object MacOSAppBundlePermissionsChecker {
    private val logger = KotlinLogging.logger {}

    /**
     * False when the program does not run from a .app bundle.
     */
    fun isAppBundleWriteable(): Boolean {
        val appBundle = findAppBundle() ?: run {
            logger.debug { "Not running from an app bundle" }
            return false
        }
        return Files.isWritable(appBundle).also {
            logger.debug { "App bundle $appBundle writeable: $it" }
        }
    }

    // The nearest folder named *.app above the location this class was loaded from
    private fun findAppBundle(): Path? =
        runCatching {
            Path.of(MacOSAppBundlePermissionsChecker::class.java.protectionDomain.codeSource.location.toURI())
        }.getOrNull()?.let { codeLocation ->
            generateSequence(codeLocation) { it.parent }
                .firstOrNull { it.fileName?.toString()?.endsWith(".app") == true }
        }
}
