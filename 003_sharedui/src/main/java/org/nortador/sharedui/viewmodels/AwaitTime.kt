package org.nortador.sharedui.viewmodels

import java.time.Instant

import kotlinx.coroutines.delay

interface AwaitTime : suspend (Instant) -> Unit {

    // Polls once per second until the given instant is reached.
    override suspend operator fun invoke(time: Instant) {
        // It can overshoot the target by up to one second, and an instant already past returns at
        // once.
        while (Instant.now() < time) {
            delay(1000L)
        }
    }
}
