/*
 * A base view model whose clear hook cancels its scope.
 */
package org.nortador.sharedui.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

open class BaseViewModelImpl(override val viewModelScope: CoroutineScope): BaseViewModel {
    override fun onClearViewModel() {
        // This cancels the Job in the scope's context, if it has one, which cancels every
        // coroutine launched in that scope.
        viewModelScope.coroutineContext.cancel()
    }
}
