/*
 * Declares locale and region setters, a nullable current region, and a StateFlow that exposes the
 * current LocalizationContext to collectors.
 */
package org.nortador.desktopapp.service.localization

import java.util.Locale
import kotlinx.coroutines.flow.StateFlow
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.regionselection.Region

interface LocalizationService {
    suspend fun setLocale()
    fun setLocale(newLocale: Locale, requestId: String)
    fun setRegion(newRegion: Region)
    val region: Region?
    val localizationContextFlow: StateFlow<LocalizationContext>
}
