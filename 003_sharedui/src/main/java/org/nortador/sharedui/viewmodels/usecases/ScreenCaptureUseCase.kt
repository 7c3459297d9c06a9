/*
 * Contract for handling a captured file, its cancellation or failure, and exposing the resulting
 * ScreenCaptureEvent values as a flow.
 */
package org.nortador.sharedui.viewmodels.usecases

import java.io.File

import kotlinx.coroutines.flow.Flow

interface ScreenCaptureUseCase {
    suspend fun processScreenCapture(file: File)
    suspend fun processScreenCaptureCancel()
    suspend fun processScreenCaptureError(throwable: Throwable)
    fun getScreenCaptureEvent(): Flow<ScreenCaptureEvent>
}
