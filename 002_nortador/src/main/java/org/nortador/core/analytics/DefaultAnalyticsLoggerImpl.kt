/*
 * Default AnalyticsLogger that records events asynchronously. Each log call launches a coroutine
 * on an IO scope, which merges the current analytics context into the builder and hands it to an
 * EventTracker. The default tracker exports events by writing them to the logger at info level.
 */
package org.nortador.core.analytics

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.nortador.common.coroutines.DefaultDispatcherProvider
import org.nortador.dataplatform.EventBuilder
import org.nortador.dataplatform.EventTracker
import org.nortador.dataplatform.encryptor.NullEncryptor
import org.nortador.dataplatform.exporter.CallbackOutputExporter
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DefaultAnalyticsLoggerImpl(
    private val producerId: String = "CoreSdk",
    private val analyticsContext: AnalyticsContextState = AnalyticsContextState(),
    private val logger: Logger = LoggerFactory.getLogger(AnalyticsLogger::class.java.simpleName),
    private val scope: CoroutineScope = CoroutineScope(
        DefaultDispatcherProvider().io() + SupervisorJob() + object : AbstractCoroutineContextElement(
            CoroutineExceptionHandler,
        ),
            CoroutineExceptionHandler {
            /**
             * Failures inside launched logging coroutines end up here and are only logged; the
             * SupervisorJob keeps one failure from cancelling the scope for later events.
             */
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                logger.error("${AnalyticsLogger::class.java.simpleName} exception: ", exception)
            }
        },
    ),
    private val tracker: EventTracker = EventTracker(
        productName = producerId,
        encryptor = NullEncryptor(),
        exporter = CallbackOutputExporter { logger.info(it.toString()) },
    ),
) : AnalyticsLogger {

    override fun log(eventBuilder: EventBuilder) {
        // log returns before the event is tracked, and the context values are read when the
        // coroutine runs, not when log is called.
        scope.launch {
            eventBuilder.addAll(analyticsContext.state.value)
            tracker.track(eventBuilder)
        }
    }
}
