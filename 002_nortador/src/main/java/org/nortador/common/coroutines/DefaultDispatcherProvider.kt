package org.nortador.common.coroutines

/**
 * Default implementation of [DispatcherProvider] that maps directly to the standard Kotlin
 * coroutine dispatchers.
 *
 * All methods return the corresponding dispatcher from [kotlinx.coroutines.Dispatchers].
 *
 * Usage:
 * ```
 * val provider: DispatcherProvider = DefaultDispatcherProvider()
 * val dispatcher = provider.main() // returns Dispatchers.Main
 * ```
 *
 * @see DispatcherProvider
 */
class DefaultDispatcherProvider : DispatcherProvider
