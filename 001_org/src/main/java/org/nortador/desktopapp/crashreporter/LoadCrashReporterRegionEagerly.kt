/*
 * Chooses the crash reporter's region from the region saved in the preferences file, falling back
 * to USA when reading it throws.
 */
package org.nortador.desktopapp.crashreporter

import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.os.AppDataDirectory
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.sharedui.regionselection.Region

internal class LoadCrashReporterRegionEagerly {
    operator fun invoke(): CrashReporter.Region {
        val region = runCatching {
            PreferencesFileStorage(AppDataDirectory.appDataDirectory).region
        }.getOrElse {
            Region.USA
        }

        return region.mapToCrashReporterRegion()
    }
}

/**
 * A null region maps to US, the same as USA; UK maps to EU.
 */
internal fun Region?.mapToCrashReporterRegion(): CrashReporter.Region = when (this) {
    null, Region.USA -> CrashReporter.Region.US
    Region.UK -> CrashReporter.Region.EU
}
