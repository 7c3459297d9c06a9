/*
 * Stand-in for hoplite-watch's ReloadableConfig, which no registry serves; it runs on the served
 * hoplite-core. Only what config/StageConfig calls: load a config class, load it again at an
 * interval, and tell subscribers when it changed.
 */
package com.sksamuel.hoplite.watch

import com.sksamuel.hoplite.ConfigLoader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import kotlin.time.Duration
import org.slf4j.LoggerFactory

class ReloadableConfig<A : Any>(
    private val configLoader: ConfigLoader,
    private val clazz: KClass<A>,
) {
    private val logger = LoggerFactory.getLogger(ReloadableConfig::class.java)
    private val subscribers = CopyOnWriteArrayList<(A) -> Unit>()

    @Volatile
    private var current: A? = null

    /**
     * The config last loaded; the first read loads it and throws when it cannot be loaded.
     */
    val latest: A
        get() = current ?: synchronized(this) { current ?: load().also { current = it } }

    /**
     * Loads the config again every [interval] on a daemon thread. When it differs from [latest]
     * it replaces it and the subscribers get it; a config that cannot be loaded is logged and
     * [latest] stays.
     */
    fun addInterval(interval: Duration): ReloadableConfig<A> {
        val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "ReloadableConfig-${clazz.simpleName}").apply { isDaemon = true }
        }
        val millis = interval.inWholeMilliseconds
        executor.scheduleWithFixedDelay({ reload() }, millis, millis, TimeUnit.MILLISECONDS)
        return this
    }

    fun subscribe(subscriber: (A) -> Unit) {
        subscribers.add(subscriber)
    }

    private fun reload() {
        val loaded = runCatching { load() }
            .onFailure { logger.warn("Reloading ${clazz.simpleName} failed: ${it.message}") }
            .getOrNull() ?: return
        if (loaded == current) return
        current = loaded
        subscribers.forEach { subscriber ->
            runCatching { subscriber(loaded) }
                .onFailure { logger.error("Subscriber of ${clazz.simpleName} failed", it) }
        }
    }

    private fun load(): A = configLoader.loadConfigOrThrow(clazz, emptyList(), null)
}
