/*
 * Suspending call that sends feedback of a given type and input and returns a String.
 */
package org.nortador.desktopapp.service

interface FeedbackService {
    suspend fun send(type: FeedbackType, input: FeedbackInput): String
}
