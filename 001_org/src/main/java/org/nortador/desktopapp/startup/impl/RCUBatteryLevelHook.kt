package org.nortador.desktopapp.startup.impl

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.startup.Hook
import org.nortador.desktopapp.state.DongleState
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class RCUBatteryLevelHook(
    private val usbProvider: Lazy<USBRemoteInfoProvider>,
    private val config: StageConfig,
    private val dongleState: DongleState,
) : Hook(24.toDuration(DurationUnit.HOURS).inWholeMilliseconds), ObserveRcuBatteryLevelUseCase {

    /**
     * Starts at 100 and changes only when the provider returns a non-null reading, so a failed
     * read keeps the last known level.
     */
    private var _batteryLevel = 100

    override val batteryLevel: Int
        get() = _batteryLevel

    /**
     * Backing flow for isLowLevel; it stays false until the first successful reading.
     */
    private val _isLowLevel = MutableStateFlow(false)
    override val isLowLevel: StateFlow<Boolean> = _isLowLevel.asStateFlow()

    override suspend fun internalInitialize() {
        // Re-read the battery level shortly after the dongle connects instead of waiting for the next interval.
        dongleState.isConnected().collect {
            if (it) {
                // Each true emission waits 12 seconds before calling interruptDelay, while a false
                // emission does nothing.
                delay(12.toDuration(DurationUnit.SECONDS))
                interruptDelay()
            }
        }
    }

    override suspend fun internalExecute() {
        // The provider sits behind Lazy, so it is first resolved here on the first execution.
        usbProvider.value.getRemoteBatteryLevel()?.let { currentBatteryLevel ->
            _batteryLevel = currentBatteryLevel
            // The check is strictly less than: with a threshold of 20, a reading of 20 is not low
            // and 19 is.
            _isLowLevel.update { currentBatteryLevel < config.applicationConfig.lowBatteryLevel }
        }
    }
}
