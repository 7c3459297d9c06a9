/*
 * Asks the RCU service to buzz the remote and logs the request. When the stored device data has a
 * device id, the log line and the call run with that id in the logging MDC; otherwise they run
 * without it.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlin.io.use
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.service.RCUService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.viewmodels.usecases.BuzzRemoteUseCase
import org.slf4j.MDC

class BuzzRemoteUseCaseImpl(
    private val rcuService: RCUService,
    private val deviceDataDao: DeviceDataDao
) : BuzzRemoteUseCase {
    private val logger: KLogger = KotlinLogging.logger {  }
    override operator fun invoke() {
        val key = deviceIdMDCKey
        val deviceId = deviceDataDao.get().deviceId
        if (deviceId == null) {
            logger.info { "RCU service invoked to buzz remote" }
            rcuService.buzzRemote()
        } else {
            // Saved because closing the putCloseable handle removes the key, so a value set by an
            // outer caller is put back in the finally block.
            val previousValue = MDC.get(key)
            try {
                MDC.putCloseable(key, deviceId).use {
                    logger.info { "RCU service invoked to buzz remote" }
                    rcuService.buzzRemote()
                }
            } finally {
                previousValue?.apply {
                    MDC.put(key, this)
                }
            }
        }
    }
}
