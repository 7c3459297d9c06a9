/*
 * Declares an invokable action taking a description string for copying screen-capture text.
 */
package org.nortador.sharedui.viewmodels.usecases

interface CopyScreenCaptureText {
    operator fun invoke(description: String)
}
