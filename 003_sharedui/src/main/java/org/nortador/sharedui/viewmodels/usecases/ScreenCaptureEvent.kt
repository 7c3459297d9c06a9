/*
 * Models the outcomes a screen capture can report: search start and cancel, text or image success,
 * and capture or process errors. Each success or error case carries the request id it belongs to.
 */
package org.nortador.sharedui.viewmodels.usecases

sealed class ScreenCaptureEvent {

    companion object {
         const val screenCaptureNotificationId = "SCREEN_CAPTURE_NOTIFICATION"

        private var screenCaptureNotificationIdSequence = 0

        /**
         * The counter increases on each call, so the first call yields
         * SCREEN_CAPTURE_NOTIFICATION_0 and the next yields SCREEN_CAPTURE_NOTIFICATION_1.
         */
        fun nextNotificationId() = "${screenCaptureNotificationId}_${screenCaptureNotificationIdSequence++}"
    }

    data object SearchStart : ScreenCaptureEvent()
    data object SearchCancel : ScreenCaptureEvent()
    data class SuccessText(
        val requestId: String,
        val description: String,
        val transcription: String?,
        val url: String?
    ) : ScreenCaptureEvent()

    data class SuccessImage(
        val requestId: String,
        val description: String,
        val url: String?
    ) : ScreenCaptureEvent()

    data class CaptureError(
        val requestId: String,
        val message: String
    ) : ScreenCaptureEvent()

    data class ProcessError(
        val requestId: String,
        val message: String
    ) : ScreenCaptureEvent()
}
