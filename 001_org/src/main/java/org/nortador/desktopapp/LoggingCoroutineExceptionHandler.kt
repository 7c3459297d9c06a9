package org.nortador.desktopapp

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import org.slf4j.LoggerFactory

/**
 * A [CoroutineExceptionHandler] that is responsible for error log handling to Logback.
 *
 * @param key The key for the Coroutine Context this handler applies to.
 */
internal class LoggingCoroutineExceptionHandler(
    key: CoroutineExceptionHandler.Key
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * Logs under a fixed logger name with an empty message, so only the throwable's own message
     * and stack trace identify the failure.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Looks the logger up on each exception instead of caching it in a field.
        val logger = LoggerFactory.getLogger("LogbackCoroutine")
        logger.error("", exception)
    }
}
