/*
 * View models expose a coroutine scope and a hook that is called to clear them.
 */
package org.nortador.sharedui.utils

import kotlinx.coroutines.CoroutineScope

interface BaseViewModel {
    val viewModelScope: CoroutineScope
    fun onClearViewModel()
}
