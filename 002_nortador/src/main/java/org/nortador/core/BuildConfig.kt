/*
 * Exposes VERSION as a compile-time constant, which is inlined at each use site.
 */
package org.nortador.core

public object BuildConfig {
    const val VERSION = "10.5.1"
}
