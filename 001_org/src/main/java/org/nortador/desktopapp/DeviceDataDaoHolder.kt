/*
 * Wraps a lazy Koin lookup of DeviceDataDao, parameterized by params.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.nortador.desktopapp.storage.DeviceDataDao

internal class DeviceDataDaoHolder(params: Any) : KoinComponent {
  /**
   * Resolved on first read of value, not at construction.
   */
  val value: DeviceDataDao by inject { parametersOf(params) }
}
