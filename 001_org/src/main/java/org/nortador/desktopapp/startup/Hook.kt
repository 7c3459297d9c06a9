/*
 * Runs a subclass's task on a background coroutine scope, logging failures and counting them in an
 * error metric. initialize() and run() each launch their work and return at once, so nothing
 * orders one before the other. Unless oneShot is set, run() loops: execute, then wait
 * scheduleInMs, and interruptDelay() can end that wait early to start the next execution.
 */
package org.nortador.desktopapp.startup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.slf4j.MDCContext
import mu.KotlinLogging
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName

abstract class Hook(
    var scheduleInMs: Long,
    private val oneShot: Boolean = false,
)
{
    private val scope = CoroutineScope(Dispatchers.Default)
    protected val logger = KotlinLogging.logger(this::class.qualifiedName ?: "Hook")
    private var delayTask: Deferred<Unit>? = null

    suspend fun initialize() {
        // MDCContext carries the caller's logging MDC into the launched coroutine.
        scope.launch(MDCContext()) {
            try {
                internalInitialize()
            } catch (ex: Throwable) {
                logger.error(ex) { "Exception initializing hook" }
            }
        }
    }

    suspend fun run() {
        scope.launch(MDCContext()) {
            if (oneShot) {
                runTask()
                return@launch
            }
            while (true) {
                runTask()
                // The wait between runs can be cut short through interruptDelay()
                try {
                    coroutineScope {
                        delayTask = async { delay(scheduleInMs) }
                        delayTask?.await()
                    }
                } catch (e: Throwable) {
                    logger.debug { "Delay in hook has been interrupted" }
                }
            }
        }
    }

    private suspend fun runTask() {
        try {
            // Failures of internalExecute come out of await() and are caught here, so one failed
            // run does not end the loop.
            coroutineScope { async { internalExecute() }.await() }
        } catch (e: Throwable) {
            logger.warn("Error in hook invocation: ${e.message}", e)
            Metric.instance().counterIncrement(MetricName.APP_ERROR_START_HOOK_STARTUP)
        }
    }

    fun interruptDelay() =
        delayTask?.let {
            if (it.isActive) {
                it.cancel("Forced interruption of delay")
            }
        }

    protected open suspend fun internalInitialize() {}

    protected abstract suspend fun internalExecute()
}
