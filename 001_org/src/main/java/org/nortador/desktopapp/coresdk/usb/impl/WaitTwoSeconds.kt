/*
 * Suspends the calling coroutine for two seconds without blocking its thread.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

/**
 * Sleeps for two seconds.
 */
internal suspend fun waitTwoSeconds() {
    delay(2.seconds)
}
