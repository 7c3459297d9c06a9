/*
 * Turns error code strings into LocalServerError values and emits the ones it handles on a shared
 * flow. The flow keeps no replay, so only collectors already subscribed receive an error.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import org.nortador.sharedui.viewmodels.usecases.LocalServerError
import org.nortador.sharedui.viewmodels.usecases.LocalServerError.WRONG_REGION
import org.nortador.sharedui.viewmodels.usecases.ObserveLocalServerErrors

internal class ObserveLocalServerErrorsImpl : ObserveLocalServerErrors {

    private val _errors = MutableSharedFlow<LocalServerError>()
    override val errors: SharedFlow<LocalServerError> get() = _errors

    override suspend fun onError(errorCode: String) {
        // A code that matches no constant becomes null, and the method returns without emitting.
        when (valueOfErrorSafe(errorCode) ?: return) {
            WRONG_REGION -> _errors.emit(WRONG_REGION)
        }
    }

    /**
     * valueOf needs an exact, case-sensitive constant name and throws otherwise; the catch turns
     * that into null.
     */
    private fun valueOfErrorSafe(errorCode: String): LocalServerError? = try {
        LocalServerError.valueOf(errorCode)
    } catch (e: Exception) {
        null
    }
}
