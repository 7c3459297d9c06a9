/*
 * Assembles a GetDateTimeUtterance for Koin by wrapping a DateTimeUtteranceProvider built from the
 * localization context flow and a DateTimeProvider.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.personality.DateTimeProvider
import org.nortador.desktopapp.personality.DateTimeUtteranceProvider
import org.nortador.desktopapp.personality.GetDateTimeUtterance
import org.nortador.desktopapp.service.localization.LocalizationService

/**
 * Factory for creating an instance of [GetDateTimeUtterance] for Koin Dependency Injection.
 */
internal object DateTimeUtteranceFactory : Function2<Scope, ParametersHolder, GetDateTimeUtterance> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): GetDateTimeUtterance {
        // Running inside the scope lets the bare get calls resolve against it.
        return scope.run {
            // Only the flow is passed on, not the LocalizationService itself.
            val localizationContextFlow = get<LocalizationService>().localizationContextFlow
            val dateTimeUtteranceProvider = DateTimeUtteranceProvider(localizationContextFlow, get<DateTimeProvider>())
            GetDateTimeUtterance(dateTimeUtteranceProvider)
        }
    }
}
