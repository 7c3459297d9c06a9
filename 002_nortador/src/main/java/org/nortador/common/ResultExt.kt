package org.nortador.common

/**
 * Run side-effect code and rethrow error, if error occurs
 */
inline fun <T> Result<T>.onFailureRunAndRethrow(sideEffect: (error: Throwable) -> Unit) {
    onFailure {
        // A failure in the side effect is swallowed so the original error is rethrown.
        runCatching {
            sideEffect(it)
        }
        throw it
    }
}
