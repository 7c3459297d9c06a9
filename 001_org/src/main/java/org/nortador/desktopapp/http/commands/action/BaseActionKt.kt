/*
 * Runs a request's work and reports its outcome to the browser as a serialized CallbackResponse;
 * processWithCallback captures any failure from process and hands the success flag and error
 * message to sendCallbackMessage.
 */
@file:JvmName("BaseActionKt")

package org.nortador.desktopapp.http.commands.action

import kotlinx.serialization.json.Json
import mu.KLogger
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.commands.CallbackResponse

suspend fun processWithCallback(
    requestId: String?,
    browserSender: BrowserSender,
    serializer: Json,
    logger: KLogger,
    process: suspend () -> Unit,
) {

    var errorReason: String? = null
    // A failure is caught here rather than rethrown, so a callback is still sent.
    val result = runCatching {
        process.invoke()
    }

    result.exceptionOrNull()?.let {
        // Stays null if the exception has no message, so a failed response may carry no reason.
        errorReason = it.message
        logger.warn("Error processing request: ${it.message}", it)
    }

    val success = result.isSuccess

    sendCallbackMessage(requestId, browserSender, serializer, success, errorReason, logger)
}

suspend fun sendCallbackMessage(
    requestId: String?,
    browserSender: BrowserSender,
    serializer: Json,
    status: Boolean,
    errorReason: String?,
    logger: KLogger,
) {
    // With a null requestId nothing is sent or logged.
    requestId?.also {
        logger.debug { "Sending callback message to request: $requestId with result: $status" }
        val string = serializer.encodeToString(
            CallbackResponse.serializer(),
            CallbackResponse(it, status, errorReason)
        )
        browserSender.sendToBrowser(string)
    }
}
