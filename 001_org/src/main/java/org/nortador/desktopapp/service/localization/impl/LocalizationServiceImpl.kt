/*
 * Extends the initializer so that locale and region changes are saved through the DAOs, applied to
 * resources and published as a LocalizationContext. Locale changes come from the server or from a
 * caller, and both go through the private setLocale. It acts only when the language differs. A
 * region change may also swap the locale before it stores the region. A locale change that takes
 * effect, and every region change, ends by calling the matching constructor callback.
 */
package org.nortador.desktopapp.service.localization.impl

import java.time.ZoneId
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import mu.KotlinLogging

import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.localization.LocaleFinder
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.localization.SettingsData
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.FeedbackEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase

class LocalizationServiceImpl(
    localeDao: LocaleDao,
    regionDao: RegionDao,
    private val nortadorRestServicesClient: NortadorRestServicesClient,
    private val observeSimpleMessageEvents: Lazy<ObserveFeedbackUseCase>,
    private val afterUpdateLocaleFunction: () -> Unit,
    private val afterUpdateRegionFunction: () -> Unit,
) : LocalizationInitializeServiceImpl(localeDao, regionDao), LocalizationService {

    private val logger = KotlinLogging.logger {}

    /**
     * Starts from the stored locale and the system default time zone. setLocaleInternal replaces
     * the value and reads the system zone again each time.
     */
    private val _localizationContextFlow = MutableStateFlow(
        LocalizationContext(
            locale = localeDao.get().toLanguageTag(),
            timezone = ZoneId.systemDefault().id,
        )
    )

    override val localizationContextFlow: StateFlow<LocalizationContext> = _localizationContextFlow.asStateFlow()

    private val settingsMetadataUri: String = "settings?component=METADATA"

    override suspend fun setLocale() {
        // Any exception from the request or the parsing is logged and not rethrown.
        // notifyIfNotChange is false, so an unchanged language shows no message.
        runCatching {
            val settingsMetadata = nortadorRestServicesClient.makeGetRequestRelaxed<SettingsData>(settingsMetadataUri)
            val receivedLocale = Locale.forLanguageTag(settingsMetadata.metadata.locale)
            val requestId = UUID.randomUUID().toString()
            setLocale(receivedLocale, requestId, notifyIfNotChange = false)
        }.onFailure { ex ->
            logger.error(ex) { "Unexpected error when getting locale settings: ${ex.message}" }
        }
    }

    override fun setLocale(newLocale: Locale, requestId: String) {
        setLocale(newLocale, requestId, notifyIfNotChange = true)
    }

    /**
     * Example: stored "en-US" and new "fr" store and announce the locale found for "fr". New
     * "en-GB" has the same language, so the only effect is the already-set message, and that only
     * when notifyIfNotChange is true.
     */
    private fun setLocale(newLocale: Locale, requestId: String, notifyIfNotChange: Boolean) {
        getLocaleToStore(newLocale)?.let {
            setLocaleInternal(it)
            observeSimpleMessageEvents.value.render(FeedbackEvent(Strings.CHANGE_LANGUAGE_MESSAGE, requestId))

            afterUpdateLocaleFunction()
        } ?: run {
            if (notifyIfNotChange) {
                observeSimpleMessageEvents.value.render(FeedbackEvent(Strings.ALREADY_SET_LANGUAGE_MESSAGE, requestId))
            }
        }
    }

    /**
     * The new locale is saved first, then applied to resources, and only then published to the
     * flow.
     */
    private fun setLocaleInternal(newLocale: Locale) {
        localeDao.update(newLocale)
        setLocaleForResources(newLocale)
        _localizationContextFlow.update {
            LocalizationContext(
                locale = newLocale.toLanguageTag(),
                timezone = ZoneId.systemDefault().id,
            )
        }
    }

    override fun setRegion(newRegion: Region) {
        // The locale changes only when LocaleFinder gives a different locale for the current
        // language in the new region. This path shows no feedback message, and the region is
        // stored either way.
        updateLocaleWhenSettingRegion(newRegion).let { changeLocale ->
            if (changeLocale) {
                setLocaleInternal(LocaleFinder.find(localeDao.get().language, newRegion))
            }
        }
        regionDao.update(newRegion)

        afterUpdateRegionFunction()
    }

    // Returns null when the language is unchanged
    private fun getLocaleToStore(newLocale: Locale): Locale? =
        if (localeDao.get().language != newLocale.language) {
            // The stored region decides which locale is found, not any country carried by
            // newLocale.
            LocaleFinder.find(newLocale.language, regionDao.get())
        } else {
            null
        }

    private fun updateLocaleWhenSettingRegion(newRegion: Region): Boolean {
        val currentLocale = localeDao.get()
        // Whole Locale objects are compared, so a change in country alone counts as a change.
        return LocaleFinder.find(localeDao.get().language, newRegion) != currentLocale
    }
}
