/*
 * Declares a suspending duck operation with no arguments or result.
 */
package org.nortador.sharedui.viewmodels.usecases

interface DuckUseCase {
    suspend fun duck()
}
