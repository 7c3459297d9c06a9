/*
 * Supplies coroutine dispatchers through overridable defaults that return the standard
 * Dispatchers, letting implementers substitute other dispatchers.
 */
package org.nortador.common.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

interface DispatcherProvider {
  fun main(): CoroutineDispatcher = Dispatchers.Main

  fun default(): CoroutineDispatcher = Dispatchers.Default

  fun io(): CoroutineDispatcher = Dispatchers.IO

  fun unconfined(): CoroutineDispatcher = Dispatchers.Unconfined
}
