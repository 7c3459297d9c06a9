/*
 * Implements RequestIdRecorder by forwarding every recorded id into the given QuestionRequestIds.
 */
package org.nortador.desktopapp.coresdk.chat

internal class QuestionRequestIdRecorder(private val requestIds: QuestionRequestIds) : RequestIdRecorder {
    override fun record(requestId: String) {
        requestIds.record(requestId)
    }
}
