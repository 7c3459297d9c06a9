/*
 * Wraps a lazy Koin lookup of PreferencesMigrator, parameterized by params.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator

internal class PreferencesMigratorHolder(params: Any) : KoinComponent {
  /**
   * Resolved on first read of value, not at construction.
   */
  val value: PreferencesMigrator by inject { parametersOf(params) }
}
