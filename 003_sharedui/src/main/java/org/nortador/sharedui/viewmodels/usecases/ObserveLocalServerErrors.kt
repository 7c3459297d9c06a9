package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.SharedFlow

interface ObserveLocalServerErrors {
    /**
     * A SharedFlow keeps no current value, so an error emitted before a collector subscribes may
     * be missed.
     */
    val errors: SharedFlow<LocalServerError>

    /**
     * Handles error codes.
     *
     * @param errorCode string representation of reason
     */
    suspend fun onError(errorCode: String)
}
