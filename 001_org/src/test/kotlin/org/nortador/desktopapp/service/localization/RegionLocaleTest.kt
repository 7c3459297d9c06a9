package org.nortador.desktopapp.service.localization

import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import org.nortador.sharedui.regionselection.Region

/** J3 rule: the locale (strings and images) follows the chosen region; Spanish stays es-US. */
class RegionLocaleTest {

    @Test
    fun `the region picks the English variant`() {
        assertEquals(Locale.UK, LocaleFinder.find("en", Region.UK))
        assertEquals(Locale.US, LocaleFinder.find("en", Region.USA))
        // With no region, English falls back to US English.
        assertEquals(Locale.US, LocaleFinder.find("en", null))
        // Spanish is es-US whatever the region.
        assertEquals(Locale.forLanguageTag("es-US"), LocaleFinder.find("es", Region.UK))
    }
}
