@file:JvmName("CloudRouterImplKt")

package org.nortador.core.router

import io.github.bucket4j.Bucket
import io.github.bucket4j.local.LocalBucket
import java.time.Duration

// Allows up to `tokens` messages per minute.
internal fun getLimiter(tokens: Long = 60): LocalBucket =
    Bucket
        .builder()
        .addLimit { limit ->
            limit.capacity(tokens).refillIntervally(tokens, Duration.ofMinutes(1))
        }.build()
