/*
 * Koin definition factory that assembles an OpenSupportInformationPageImpl from seven services
 * resolved in the calling scope, without reading the supplied parameters. Each call builds a new
 * page object, while whether the injected services are shared depends on their own definitions.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.service.DiagnosticService
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.view.javafx.adapters.OpenSupportInformationPageImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase

internal class OpenSupportInformationPageFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
        // Every dependency must be defined in the scope, otherwise resolution throws before the
        // page is constructed; named arguments tie each service to its constructor parameter.
        return OpenSupportInformationPageImpl(
            stageConfig = scope.get<StageConfig>(),
            localizationService = scope.get<LocalizationService>(),
            deviceDataDao = scope.get<DeviceDataDao>(),
            usbStaticRemoteInfoProvider = scope.get<USBStaticRemoteInfoProvider>(),
            usbRemoteInfoProvider = scope.get<USBRemoteInfoProvider>(),
            observeRcuBatteryLevelUseCase = scope.get<ObserveRcuBatteryLevelUseCase>(),
            diagnosticService = scope.get<DiagnosticService>(),
        )
    }
}
