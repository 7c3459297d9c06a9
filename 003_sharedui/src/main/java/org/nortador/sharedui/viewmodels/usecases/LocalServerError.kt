/*
 * Enumerates local server error kinds and holds a single constant.
 */
package org.nortador.sharedui.viewmodels.usecases

enum class LocalServerError {
    WRONG_REGION
}
